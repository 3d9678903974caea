// Stand-in for the data layer's basic values: names, text positions, owner context, query errors.
package com.e1c.g5.datalayer.misc

import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope

/** A name of one part, such as a field; compared as written. */
data class ShortName(val namePlain: String) {
    override fun toString(): String = namePlain

    companion object {
        @JvmStatic
        fun unqualified(name: String): ShortName = ShortName(name)
    }
}

/** A name that may be dotted, such as a table `Sales.Products`. */
data class LongName(val namePlain: String) {
    val fullName: String get() = namePlain
    override fun toString(): String = namePlain

    companion object {
        @JvmStatic
        fun unqualified(name: String): LongName = LongName(name)
    }
}

data class TextPosition(val startIndex: Int, val length: Int) {
    companion object {
        @JvmField
        val EMPTY: TextPosition = TextPosition(0, 0)
    }
}

operator fun TextPosition.component1(): Int = startIndex
operator fun TextPosition.component2(): Int = length

/** The module that owns a query, with the scope its temp tables get. */
class OwnerContext(val owner: QNames, val scope: VisibilityScope)

class TreeSqlException(message: String, val position: TextPosition?) : RuntimeException(message)

inline fun <T : AutoCloseable, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        close()
    }
