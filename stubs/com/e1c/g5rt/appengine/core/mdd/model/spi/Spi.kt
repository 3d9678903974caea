// Stand-in for the app engine's interface of a metadata source.
package com.e1c.g5rt.appengine.core.mdd.model.spi

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.RuntimeMetadata
import java8.util.function.Supplier

interface MetadataSourceSpi {
    fun metadataSuppliers(): Map<String, Supplier<RuntimeMetadata>>
}
