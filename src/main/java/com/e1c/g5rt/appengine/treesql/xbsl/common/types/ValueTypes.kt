/*
 * Defines the types a query literal's value can have: a generic collection whose argument is the
 * row type, plus named types for a literal with a parse error, a literal that selects no rows, and
 * query literals as such. Each named type builds a spec in the standard namespace from an English
 * and a Russian name and prints as that spec. Each named type is a singleton behind a private
 * constructor, so callers can compare them by identity.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.common.types

import com.e1c.g5rt.types.G5GenType
import com.e1c.g5rt.types.G5GenTypeSpec
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.IterableG5Type
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.QNames

/**
 * Коллекция строк результата запроса.
 */
class CollectionValueType private constructor(rowType: IG5Type) : G5GenType(SPEC, listOf(setOf(rowType))) {
    companion object {
        /**
         * One spec, with the single type parameter T and IterableG5Type.INSTANCE, is shared by
         * every collection. Only the argument differs between instances.
         */
        private val SPEC: G5GenTypeSpec = G5GenTypeSpec(
            QNames.create(NamespaceTerm.STD, "Collection", "Коллекция"),
            listOf("T"),
            IterableG5Type.INSTANCE
        )

        /**
         * Wraps the row type as the only alternative of the one argument. In a Russian report, the
         * collection of a row named Продажи.Rows shows as Коллекция<Продажи.Rows>.
         */
        @JvmStatic
        fun of(rowType: IG5Type): CollectionValueType = CollectionValueType(rowType)
    }
}

/**
 * Тип значения литерала запроса, заданный именем.
 */
abstract class NamedValueType(enName: String, ruName: String) : IG5Type {
    /**
     * Built once per instance. Since every subclass keeps a single INSTANCE, each named type has
     * exactly one spec.
     */
    override val spec: G5TypeSpec = G5TypeSpec(QNames.create(NamespaceTerm.STD, enName, ruName))

    override fun toString(): String = spec.toString()
}

/**
 * Значение литерала с ошибкой разбора.
 */
class NullValueType private constructor() : NamedValueType("Null", "Null") {
    companion object {
        @JvmField
        val INSTANCE: NullValueType = NullValueType()
    }
}

/**
 * Значение литерала, который не выбирает строк.
 */
class UnknownValueType private constructor() : NamedValueType("Unknown", "Неизвестно") {
    companion object {
        @JvmField
        val INSTANCE: UnknownValueType = UnknownValueType()
    }
}

/**
 * Тип литералов запросов.
 */
class QueryLiteralValueType private constructor() : NamedValueType("QueryLiteral", "ЛитералЗапроса") {
    companion object {
        @JvmField
        val INSTANCE: QueryLiteralValueType = QueryLiteralValueType()
    }
}
