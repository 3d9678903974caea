// Stand-in for the data layer's type domain: the types a field or value may have.
package com.e1c.g5.datalayer.types

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

class TypeDomain private constructor(val typesSet: Set<IG5Type>, val typeNames: List<QNames>) {
    val isUnknown: Boolean get() = typesSet.isEmpty()
    override fun equals(other: Any?): Boolean = other is TypeDomain && other.typesSet == typesSet
    override fun hashCode(): Int = typesSet.hashCode()
    override fun toString(): String = if (isUnknown) "?" else typeNames.joinToString("|")

    companion object {
        @JvmField
        val UNKNOWN: TypeDomain = TypeDomain(emptySet(), emptyList())

        @JvmStatic
        fun create(types: Set<IG5Type>, typeNames: List<QNames>): TypeDomain = TypeDomain(types, typeNames)

        fun of(types: Collection<IG5Type>): TypeDomain = TypeDomain(types.toSet(), types.map { it.spec.qNames })
    }
}
