// Stand-in for the query language library: writing a tree back as query text.
package com.e1c.g5.treesql.g5rt.text

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.BinaryExpression
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.FieldExpression
import com.e1c.g5.treesql.ast.expressions.UnaryExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AllFieldsSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.QueryExternalName
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.text.QueryStringBuilder
import java.math.BigDecimal

/** Parameters are written as `&P0`, host sources as `&P1`, constants as literals. */
class G5DomainTextGenerator(private val builder: QueryStringBuilder) {
    fun visit(node: IQueryNode, context: Unit) {
        builder.append(write(node))
    }

    private fun write(node: IQueryNode): String = when (node) {
        is Batch -> node.statements.joinToString(";\n") { write(it) }
        is SelectStatement -> write(node.unionParts.single())
        is UnionPart -> "SELECT " + node.selectList.joinToString(", ") { write(it) } + into(node.externalName) +
            " FROM " + node.from.joinToString(", ") { write(it) } + where(node.where)
        is AllFieldsSelectListItem -> "*"
        is ExpressionSelectListItem -> write(node.expression) + node.alias?.let { " AS $it" }.orEmpty()
        is NamedFromListItem -> node.name.namePlain + node.alias?.let { " AS $it" }.orEmpty()
        is CreateTempTableStatement -> "CREATE TEMP TABLE ${node.tempTableName.value} (" +
            node.columns.joinToString(", ") { "${it.name} ${it.typeName}" } + ")"
        is DropStatement -> "DROP ${node.tempTableName.value}"
        is DeleteStatement -> "DELETE FROM ${node.tableName.value}" + where(node.where)
        is FieldExpression -> node.names.joinToString(".")
        is ParameterExpression -> "&${node.name}"
        is ConstantExpression -> when (val value = node.value) {
            null -> "NULL"
            is String -> "'" + value.replace("'", "''") + "'"
            is Boolean -> if (value) "TRUE" else "FALSE"
            is Number -> (value as? BigDecimal ?: BigDecimal(value.toString())).toPlainString()
            else -> value.toString()
        }
        is UnaryExpression -> (if (node.operator == "NOT") "NOT " else node.operator) + operand(node.operand)
        is BinaryExpression -> operand(node.left) + " ${node.operator} " + operand(node.right)
        is InListExpression -> operand(node.expression) + " IN (" + node.list.joinToString(", ") { write(it) } + ")"
        else -> throw IllegalStateException("Cannot write $node")
    }

    private fun into(externalName: DataNode?): String = when (val name = externalName?.value) {
        is QueryExternalName.TempTable -> " INTO TEMP ${name.name}"
        is QueryExternalName.Structure -> " INTO ${name.name}"
        else -> ""
    }

    private fun where(where: ExpressionBase?): String = where?.let { " WHERE " + write(it) }.orEmpty()

    /** An operand that is itself an operation is parenthesized. */
    private fun operand(node: ExpressionBase): String = when (node) {
        is BinaryExpression, is UnaryExpression, is InListExpression -> "(${write(node)})"
        else -> write(node)
    }
}
