// Stand-in for the data layer's type mirrors: the query language's view of the host's types.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5Type

/** The query language's counterpart of a host [type]; the unknown mirror has none. */
class TypeMirror(val name: String, val type: IG5Type?) {
    val spec: G5TypeSpec? get() = type?.spec
    override fun toString(): String = name
}

/** The mirrors of the supported types, and the unknown one. */
class TypeMirrorMap(val mirrors: List<TypeMirror>, val unknown: TypeMirror)

class TypeMirrorDomain private constructor(val mirrors: Set<TypeMirror>, val specs: List<G5TypeSpec>) {
    override fun toString(): String = mirrors.joinToString("|")

    companion object {
        @JvmStatic
        fun create(typeMap: TypeMirrorMap, mirrors: Set<TypeMirror>, specs: List<G5TypeSpec>): TypeMirrorDomain =
            TypeMirrorDomain(mirrors, specs)
    }
}
