// Stand-in for the host's common utilities: the two language aliases and a word in both languages.
package com.e1c.g5rt.utils.common

enum class LangAlias { English, Russian }

data class Term(private val en: String, private val ru: String) {
    fun en(): String = en
    fun ru(): String = ru

    companion object {
        @JvmStatic
        @JvmOverloads
        fun term(en: String, ru: String = en): Term = Term(en, ru)
    }
}
