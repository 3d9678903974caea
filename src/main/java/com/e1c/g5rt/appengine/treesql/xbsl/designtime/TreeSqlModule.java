/*
 * Adds a TreeSqlMetadataSource to the set of MetadataSourceSpi bindings.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import com.e1c.g5rt.appengine.core.mdd.model.spi.MetadataSourceSpi;

@Module
public class TreeSqlModule {

    @Provides
    @IntoSet
    public static MetadataSourceSpi provideMetadataSource() {

        // The method is static, so no module instance is needed, and each call builds a new
        // source.
        return new TreeSqlMetadataSource();
    }
}
