// Stand-in for the query language library: writing a tree back as query text.
package com.e1c.g5.treesql.g5rt.text

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.text.QueryStringBuilder

/** Parameters are written as `&P0`, host sources as `&P1`, constants as literals. */
class G5DomainTextGenerator(private val builder: QueryStringBuilder) {
    fun visit(node: IQueryNode, context: Unit) {
        throw UnsupportedOperationException("stand-in: not yet written")
    }
}
