// Stand-in for the query language library: expressions of its syntax tree.
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.QueryNode

abstract class ExpressionBase(children: List<ExpressionBase> = emptyList()) : QueryNode(children) {
    protected fun operand(index: Int): ExpressionBase = slots[index] as ExpressionBase
}

/** A dotted name: a field, or a source and its field. */
class FieldExpression(val names: List<String>) : ExpressionBase() {
    override fun toString(): String = names.joinToString(".")
}

/** Comparisons, AND, OR and arithmetic; [operator] as written, upper case for words. */
class BinaryExpression(val operator: String, left: ExpressionBase, right: ExpressionBase) :
    ExpressionBase(listOf(left, right)) {
    val left: ExpressionBase get() = operand(0)
    val right: ExpressionBase get() = operand(1)
}

/** NOT and the unary minus. */
class UnaryExpression(val operator: String, operand: ExpressionBase) : ExpressionBase(listOf(operand)) {
    val operand: ExpressionBase get() = operand(0)
}
