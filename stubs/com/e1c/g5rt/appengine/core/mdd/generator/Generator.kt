// Stand-in for the app engine's metadata writers: the paths of a structure's layout metadata.
package com.e1c.g5rt.appengine.core.mdd.generator

import com.e1c.g5rt.appengine.core.mdd.common.struct.md.IStructureLayoutExRtMetadata
import com.e1c.g5rt.appengine.core.mdd.common.struct.md.IStructureLayoutRtMetadata
import com.e1c.g5rt.appengine.core.mdd.generator.services.GeneratorServices
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames

object MetadataWriter {
    fun interface Callback {
        fun write(path: RtMetadataPath, metadata: IRtMetadata)
    }

    internal fun layoutPath(name: QName): RtMetadataPath = RtMetadataPath("StructureLayout").createChildPath(name.fullName)
    internal fun layoutExPath(name: QName): RtMetadataPath = RtMetadataPath("StructureLayoutEx").createChildPath(name.fullName)

    @JvmStatic
    fun writeStructureLayout(names: QNames, metadata: IStructureLayoutRtMetadata, callback: Callback) {
        callback.write(layoutPath(names.en()), metadata)
    }

    @JvmStatic
    fun writeStructureLayoutEx(names: QNames, metadata: IStructureLayoutExRtMetadata, callback: Callback) {
        callback.write(layoutExPath(names.en()), metadata)
    }
}

object StructuralTypeMetadataGenerator {
    /** Registers, as lazy, the paths that [MetadataWriter] writes for the structure [name]. */
    @JvmStatic
    fun generate(name: QName, collector: GeneratorServices.RtMetadataCollector, eager: Boolean) {
        collector.registerPath(MetadataWriter.layoutPath(name))
        collector.registerPath(MetadataWriter.layoutExPath(name))
    }
}
