// Stand-in for the host type system: type specs, types, generic types and type sets.
package com.e1c.g5rt.types

import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

/** Anything that can stand where a type is written: a type, a type variable, a parameterized type. */
interface IG5TypeRef

open class G5TypeSpec(open val qNames: QNames) {
    override fun toString(): String = qNames.toString()
}

/** A generic type's spec; [base] is the spec it derives from, with its type parameters passed on. */
class G5GenTypeSpec(qNames: QNames, val typeParams: List<String>, val base: G5GenTypeSpec? = null) : G5TypeSpec(qNames)

interface IG5InnerTypeSpec

interface IG5Type : IG5TypeRef {
    val spec: G5TypeSpec

    /** The generic type of [spec] that this type is or derives from, or null. */
    fun getGenericBase(spec: G5GenTypeSpec): G5GenType? = null

    fun getSignature(lang: LangAlias): String = spec.qNames.getFullName(lang)
}

class G5Type(override val spec: G5TypeSpec) : IG5Type {
    override fun toString(): String = spec.toString()
}

/** A generic type with one set of types per type argument. */
open class G5GenType(override val spec: G5GenTypeSpec, val typeArgs: List<Set<IG5Type>>) : IG5Type {
    override fun getGenericBase(spec: G5GenTypeSpec): G5GenType? =
        if (spec == this.spec) this else this.spec.base?.let { G5GenType(it, typeArgs).getGenericBase(spec) }

    fun resolve(variable: G5TypeVariable): Set<IG5Type> = typeArgs[spec.typeParams.indexOf(variable.name)]

    override fun getSignature(lang: LangAlias): String =
        "${spec.qNames.getFullName(lang)}<${typeArgs.joinToString(", ") { G5TypeSet.typeSet(it).getSignature(lang) }}>"

    override fun equals(other: Any?): Boolean = other is G5GenType && other.spec == spec && other.typeArgs == typeArgs
    override fun hashCode(): Int = spec.hashCode() * 31 + typeArgs.hashCode()
    override fun toString(): String = getSignature(LangAlias.English)
}

class G5TypeVariable(val name: String) : IG5TypeRef

/** A generic type applied to arguments that still name type variables. */
class G5ParameterizedType(val spec: G5GenTypeSpec, val typeArgs: List<IG5TypeRef>) : IG5TypeRef

class G5TypeSet private constructor(val types: Set<IG5Type>) {
    fun getSignature(lang: LangAlias): String = types.joinToString("|") { it.getSignature(lang) }
    override fun equals(other: Any?): Boolean = other is G5TypeSet && other.types == types
    override fun hashCode(): Int = types.hashCode()
    override fun toString(): String = getSignature(LangAlias.English)

    companion object {
        @JvmStatic
        fun typeSet(types: Collection<IG5Type>): G5TypeSet = G5TypeSet(types.toSet())

        @JvmStatic
        fun emptyTypeSet(): G5TypeSet = G5TypeSet(emptySet())
    }
}
