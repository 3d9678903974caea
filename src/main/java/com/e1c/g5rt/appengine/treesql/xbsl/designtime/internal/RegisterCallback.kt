/*
 * Joins the metadata writer to the compile-time services. Whatever the writer hands to write is
 * registered with the services under the same path, in the order it is written.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.appengine.core.bsl.compiletime.api.CompileTimeServices
import com.e1c.g5rt.appengine.core.mdd.generator.MetadataWriter
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata

/**
 * Регистрирует каждые записанные метаданные в сервисах периода компиляции.
 */
internal class RegisterCallback(private val services: CompileTimeServices) : MetadataWriter.Callback {

    override fun write(path: RtMetadataPath, metadata: IRtMetadata) {
        services.registerRtMetadata(path, metadata)
    }
}
