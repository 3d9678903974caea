/*
 * Records, for one module, which method each metadata path produced by its literals belongs to. In
 * reports, paths from the constant block map to "consts", and paths from a method map to a key
 * such as method$Early$4.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.metadata

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata

/**
 * Соответствие путей метаданных, порождаемых литералами запросов, ключам их методов.
 */
interface IQueryMdToMethMetadata : IRtMetadata {
    fun map(): Map<RtMetadataPath, String>
}

/**
 * Equality and toString come from the single map, which prints as
 * "QueryMdToMethMetadata(map={...})" in reports.
 */
data class QueryMdToMethMetadata(private val map: Map<RtMetadataPath, String>) : IQueryMdToMethMetadata {
    override fun map(): Map<RtMetadataPath, String> = map
}

class QueryMdToMethMetadataBuilder private constructor() {
    /**
     * Starts empty, so build() without setMap gives metadata with an empty map rather than
     * failing.
     */
    private var map: Map<RtMetadataPath, String> = emptyMap()

    fun setMap(map: Map<RtMetadataPath, String>) = apply { this.map = map }
    fun build(): IQueryMdToMethMetadata = QueryMdToMethMetadata(map)

    companion object {
        @JvmStatic
        fun create(): QueryMdToMethMetadataBuilder = QueryMdToMethMetadataBuilder()
    }
}
