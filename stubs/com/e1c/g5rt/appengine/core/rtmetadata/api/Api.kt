// Stand-in for the app engine's metadata API: environments and the query literals' reference detector.
package com.e1c.g5rt.appengine.core.rtmetadata.api

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath

enum class EnvironmentKind { EVERYWHERE }

/** The environment code is compiled for. */
interface IEnvironmentType

/**
 * Keeps the paths that the query literal being bound produces, and those produced after it: such a
 * path is never bound lazily, and a forward one stays unresolved.
 */
interface IQueryLiteralUnresolvableMdReferenceDetector {
    enum class ReferencePlace { CONST, METHOD }

    /** [paths] with their descriptions, until the result is closed. */
    fun addProducingPaths(paths: Map<RtMetadataPath, String>): AutoCloseable

    fun addUnresolvableForwardPaths(paths: Map<RtMetadataPath, ReferencePlace>): AutoCloseable
}
