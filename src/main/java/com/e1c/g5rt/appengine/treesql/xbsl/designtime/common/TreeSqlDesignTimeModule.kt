package com.e1c.g5rt.appengine.treesql.xbsl.designtime.common

import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension
import com.e1c.g5rt.appengine.core.commons.di.DesignTimeQualifier
import com.e1c.g5rt.appengine.core.mdd.generator.spi.MddGeneratorExtension
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryLiteralBinder
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryMdToMethMetadataProducer
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet

/**
 * Содержит зависимости периода разработки для запросов.
 *
 */
@Module(includes = [TreeSqlDesignTimeModule.GeneratorBindingsModule::class])
class TreeSqlDesignTimeModule {

    /**
     * Предоставляет расширение периода компиляции, которое привязывает литералы запросов.
     *
     * @return расширение периода компиляции.
     */
    @Provides
    @DesignTimeQualifier
    @IntoSet
    fun provideCompileTimeExtension(): CompileTimeExtension<*> {
        // The result joins the design-time qualified set, not the unqualified one.
        return QueryLiteralBinder
    }

    /**
     * Привязки генераторов метаданных.
     */
    @Module
    abstract class GeneratorBindingsModule {
        /**
         * Предоставляет генератор метаданных.
         */
        @Binds
        @DesignTimeQualifier
        @IntoSet
        internal abstract fun bindGenerator(producer: QueryMdToMethMetadataProducer): MddGeneratorExtension
    }
}
