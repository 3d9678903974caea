package com.e1c.g5rt.appengine.treesql.xbsl.designtime.common;

import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class CompileTimeSpiFactory implements Factory<CompileTimeExtension<?>> {

    private final TreeSqlDesignTimeModule module;

    public CompileTimeSpiFactory(TreeSqlDesignTimeModule module) {

        this.module = module;
    }

    @Override
    public CompileTimeExtension<?> get() {

        return provideInstance();
    }

    public CompileTimeExtension<?> provideInstance() {

        return provideCompileTimeSpi(module);
    }

    public static CompileTimeSpiFactory create(TreeSqlDesignTimeModule module) {

        return new CompileTimeSpiFactory(module);
    }

    public static CompileTimeExtension<?> provideCompileTimeSpi(TreeSqlDesignTimeModule instance) {

        // A null extension from the module makes this throw instead of being injected.
        return Preconditions.checkNotNullFromProvides(instance.provideCompileTimeExtension());
    }
}
