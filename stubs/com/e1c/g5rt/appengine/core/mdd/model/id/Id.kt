// Stand-in for the app engine's metadata paths.
package com.e1c.g5rt.appengine.core.mdd.model.id

/** A metadata path: segments joined by `/`. */
data class RtMetadataPath(val path: String) {
    fun createChildPath(segment: String): RtMetadataPath = RtMetadataPath("$path/$segment")
    override fun toString(): String = path
}
