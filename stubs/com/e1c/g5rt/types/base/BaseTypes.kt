// Stand-in for the host type system's built-in types: String, Number, Boolean, Date, Iterable<T>, Array<T>.
package com.e1c.g5rt.types.base

import com.e1c.g5rt.types.G5GenType
import com.e1c.g5rt.types.G5GenTypeSpec
import com.e1c.g5rt.types.G5Type
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.QNames

object IterableG5Type {
    @JvmField
    val INSTANCE: G5GenTypeSpec = G5GenTypeSpec(QNames.create(NamespaceTerm.STD, "Iterable", "Обходимое"), listOf("T"))
}

object BaseTypes {
    private fun type(en: String, ru: String): IG5Type = G5Type(G5TypeSpec(QNames.create(NamespaceTerm.STD, en, ru)))

    val STRING: IG5Type = type("String", "Строка")
    val NUMBER: IG5Type = type("Number", "Число")
    val BOOLEAN: IG5Type = type("Boolean", "Булево")
    val DATE: IG5Type = type("Date", "Дата")
    val ARRAY: G5GenTypeSpec =
        G5GenTypeSpec(QNames.create(NamespaceTerm.STD, "Array", "Массив"), listOf("T"), IterableG5Type.INSTANCE)

    fun arrayOf(elementTypes: Set<IG5Type>): IG5Type = G5GenType(ARRAY, listOf(elementTypes))
}
