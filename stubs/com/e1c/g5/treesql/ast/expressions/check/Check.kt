// Stand-in for the query language library: the IN (...) check of its syntax tree.
package com.e1c.g5.treesql.ast.expressions.check

import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.ExpressionBase

class InListExpression(expression: ExpressionBase, list: List<ExpressionBase>) : ExpressionBase(listOf(expression)) {
    val expression: ExpressionBase get() = operand(0)
    val list: MutableList<ExpressionBase> = list.toMutableList()

    init {
        list.forEach { it.parent = this }
    }

    override fun children(): List<IQueryNode> = listOf(expression) + list

    override fun replaceChild(old: IQueryNode, new: IQueryNode) {
        val index = list.indexOfFirst { it === old }
        if (index < 0) {
            super.replaceChild(old, new)
            return
        }
        list[index] = new as ExpressionBase
        new.parent = this
    }
}
