/*
 * Implements the metadata source SPI for TreeSql, and it contributes no runtime metadata
 * suppliers.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime;

import java.util.HashMap;
import java.util.Map;

import java8.util.function.Supplier;

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RuntimeMetadata;
import com.e1c.g5rt.appengine.core.mdd.model.spi.MetadataSourceSpi;

public final class TreeSqlMetadataSource implements MetadataSourceSpi {

    @Override
    public Map<String, Supplier<RuntimeMetadata>> metadataSuppliers() {

        // Each call returns a new empty map, so no caller shares entries with another.
        return new HashMap<>();
    }
}
