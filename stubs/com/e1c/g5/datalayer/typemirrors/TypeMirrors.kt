// Stand-in for the data layer's type mirrors: the query language's view of the host's types.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5rt.types.G5TypeSpec

/** The query language's counterpart of a host type; [spec] is null for the unknown mirror. */
class TypeMirror(val name: String, val spec: G5TypeSpec?) {
    override fun toString(): String = name
}

class TypeMirrorMap(val unknown: TypeMirror)

class TypeMirrorDomain private constructor(val mirrors: Set<TypeMirror>, val specs: List<G5TypeSpec>) {
    override fun toString(): String = mirrors.joinToString("|")

    companion object {
        @JvmStatic
        fun create(typeMap: TypeMirrorMap, mirrors: Set<TypeMirror>, specs: List<G5TypeSpec>): TypeMirrorDomain =
            TypeMirrorDomain(mirrors, specs)
    }
}
