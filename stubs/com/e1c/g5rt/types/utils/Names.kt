// Stand-in for the host type system's names: namespaces, qualified names and visibility.
package com.e1c.g5rt.types.utils

import com.e1c.g5rt.utils.common.LangAlias

data class NamespaceTerm(private val en: String, private val ru: String) {
    fun en(): String = en
    fun ru(): String = ru
    override fun toString(): String = en

    companion object {
        @JvmField
        val STD: NamespaceTerm = NamespaceTerm("std", "std")
    }
}

/** A dotted name without its namespace, e.g. `Sales.Rows`. */
data class QName(val namespace: String, val fullName: String) {
    override fun toString(): String = fullName
}

data class QNames(val namespace: NamespaceTerm, private val en: QName, private val ru: QName) {
    fun en(): QName = en
    fun ru(): QName = ru
    fun enName(): String = en.fullName
    fun ruName(): String = ru.fullName
    fun inLang(lang: LangAlias): QName = if (lang == LangAlias.English) en else ru
    fun getFullName(lang: LangAlias): String = inLang(lang).fullName
    val isNameSameInTwoLangs: Boolean get() = en.fullName == ru.fullName
    override fun toString(): String = en.fullName

    companion object {
        @JvmStatic
        fun create(namespace: NamespaceTerm, en: String, ru: String): QNames =
            QNames(namespace, QName(namespace.en(), en), QName(namespace.ru(), ru))

        @JvmStatic
        fun inStd(term: com.e1c.g5rt.utils.common.Term): QNames = create(NamespaceTerm.STD, term.en(), term.ru())
    }
}

enum class VisibilityScope { PUBLIC, PRIVATE }

/** The namespaces visible to the code being compiled. */
interface INamespaceContext
