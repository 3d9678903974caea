// Stand-in for the query language library: constants and parameters of its syntax tree.
package com.e1c.g5.treesql.ast.expressions.value

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.ExpressionBase

/** A constant: a number, a string, a boolean, null, or a value the host handed in. */
class ConstantExpression(val value: Any?) : ExpressionBase() {
    object Description {
        @JvmStatic
        fun host(value: Any): ConstantExpression = ConstantExpression(value)
    }
}

/** The [index]-th placeholder of the literal's text, before it is bound. */
class LiteralParameterExpression(val index: Int) : ExpressionBase()

class ParameterExpression(val name: ShortName) : ExpressionBase()
