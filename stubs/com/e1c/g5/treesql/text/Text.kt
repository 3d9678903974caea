// Stand-in for the query language library: the builder of a query's text.
package com.e1c.g5.treesql.text

import com.e1c.g5rt.utils.common.LangAlias

class QueryStringBuilder(val lang: LangAlias) {
    private val text = StringBuilder()

    fun append(part: String): QueryStringBuilder {
        text.append(part)
        return this
    }

    override fun toString(): String = text.toString()
}
