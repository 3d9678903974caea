/*
 * Serves the TreeSql metadata source by delegating to the static provider in TreeSqlModule. One
 * shared factory instance is used, and get, provideInstance and provide each return a new
 * TreeSqlMetadataSource.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.e1c.g5rt.appengine.core.mdd.model.spi.MetadataSourceSpi;

@DaggerGenerated
public final class TreeSqlMetadataSourceFactory implements Factory<MetadataSourceSpi> {

    @Override
    public MetadataSourceSpi get() {

        return provideInstance();
    }

    public static TreeSqlMetadataSourceFactory create() {
        // Every caller gets the same holder-backed instance, which is safe to share because it has
        // no state.
        return InstanceHolder.INSTANCE;
    }

    public static MetadataSourceSpi provide() {

        // A null from the provider method would throw here, but the module always returns a new
        // object.
        return Preconditions.checkNotNullFromProvides(TreeSqlModule.provideMetadataSource());
    }

    public MetadataSourceSpi provideInstance() {

        return provide();
    }

    // Lazily created shared factory instance.
    private static final class InstanceHolder {

        private static final TreeSqlMetadataSourceFactory INSTANCE = new TreeSqlMetadataSourceFactory();
    }
}
