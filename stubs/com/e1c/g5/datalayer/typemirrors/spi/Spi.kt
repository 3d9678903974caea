// Stand-in for the data layer's type mirror registry.
package com.e1c.g5.datalayer.typemirrors.spi

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorMap
import com.e1c.g5rt.types.IG5Type

interface ITypeMirrorRegistry {
    val typeMap: TypeMirrorMap

    /** The mirror of [type], or null when the query language does not support it. */
    fun findTypeMirror(type: IG5Type): TypeMirror?
}
