// Stand-in for the query language library: the parser, the parse result and the tree built from it.
package com.e1c.g5.treesql.internal.parser

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.expressions.BinaryExpression
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.FieldExpression
import com.e1c.g5.treesql.ast.expressions.UnaryExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.LiteralParameterExpression
import com.e1c.g5.treesql.ast.statements.AllFieldsSelectListItem
import com.e1c.g5.treesql.ast.statements.ColumnDefinition
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.QueryExternalName
import com.e1c.g5.treesql.ast.statements.SelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import java.math.BigDecimal

object TreeSqlRules {
    /** The parse result of a batch: the text that parsed without error. */
    class BatchContext(val text: String)
}

class AstGenerator(
    private val registry: ITypeMirrorRegistry,
    private val namespaceContext: INamespaceContext,
    private val owner: QNames,
    private val lang: LangAlias,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean
) {
    /** A fresh, mutable tree of [context]; an unknown column type in CREATE TEMP TABLE throws. */
    fun visitBatch(context: TreeSqlRules.BatchContext): Batch {
        val batch = QueryReader(context.text).batch()
        for (column in batch.statements.filterIsInstance<CreateTempTableStatement>().flatMap { it.columns }) {
            val mirror = registry.typeMap.mirrors.firstOrNull { mirror ->
                listOfNotNull(mirror.name, mirror.spec?.qNames?.enName(), mirror.spec?.qNames?.ruName())
                    .any { it.equals(column.typeName, ignoreCase = true) }
            } ?: throw TreeSqlException("Unknown type \"${column.typeName}\"", column.typePosition)
            column.type = mirror.type
        }
        return batch
    }
}

private const val WORD = 1
private const val NUMBER = 2
private const val STRING = 3
private const val PLACEHOLDER = 4
private const val END = 0

private val TOKEN = Regex("""([\p{L}_][\p{L}\d_]*)|(\d+(?:\.\d+)?)|('(?:[^']|'')*')|(@#+)|(<=|>=|<>|[=<>(),;.*+\-/])""")
private val KEYWORDS = setOf(
    "SELECT", "INTO", "TEMP", "FROM", "WHERE", "AS", "AND", "OR", "NOT", "IN",
    "CREATE", "TABLE", "DROP", "DELETE", "TRUE", "FALSE", "NULL"
)
/** Operators, loosest first; NOT (2) and the minus (6) are prefixes, a comparison (3) is not chained. */
private val LEVELS = listOf(
    listOf("OR"), listOf("AND"), listOf("NOT"), listOf("=", "<>", "<", ">", "<=", ">=", "IN"),
    listOf("+", "-"), listOf("*", "/"), listOf("-")
)

/** A token; a placeholder's [index] counts the placeholders before it. */
private class Token(val text: String, val start: Int, val kind: Int, val index: Int) {
    val end: Int get() = start + text.length
}

/** Reads a batch from [text] by recursive descent; each call of [batch] builds new nodes. */
internal class QueryReader(private val text: String) {
    private val tokens = tokenize()
    private var pos = 0
    private val token: Token get() = tokens[pos]

    fun batch(): Batch {
        val statements = mutableListOf(statement())
        while (accept(";") && token.kind != END) {
            statements += statement()
        }
        if (token.kind != END) fail()
        return Batch(statements).withPosition(TextPosition(0, text.length))
    }

    private fun tokenize(): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        var placeholders = 0
        while (true) {
            while (i < text.length && text[i].isWhitespace()) i++
            if (i == text.length) return tokens + Token("", i, END, -1)
            val match = TOKEN.matchAt(text, i)
                ?: throw TreeSqlException("Syntax error: unexpected \"${text[i]}\"", TextPosition(i, 1))
            val kind = (1..5).first { match.groups[it] != null }
            tokens += Token(match.value, i, kind, if (kind == PLACEHOLDER) placeholders++ else -1)
            i += match.value.length
        }
    }

    private fun fail(): Nothing = throw TreeSqlException(
        if (token.kind == END) "Syntax error: unexpected end of text" else "Syntax error: unexpected \"${token.text}\"",
        TextPosition(token.start, token.text.length)
    )

    private fun accept(word: String): Boolean = token.text.equals(word, ignoreCase = true).also { if (it) pos++ }

    private fun expect(word: String) {
        if (!accept(word)) fail()
    }

    private fun span(start: Int): TextPosition = TextPosition(start, tokens[pos - 1].end - start)

    private fun <T : IQueryNode> T.from(start: Int): T = withPosition(span(start))

    private fun <T> list(read: () -> T): List<T> {
        val items = mutableListOf(read())
        while (accept(",")) {
            items += read()
        }
        return items
    }

    private fun word(): String =
        if (token.kind == WORD && token.text.uppercase() !in KEYWORDS) tokens[pos++].text else fail()

    /** A dotted name and its position. */
    private fun dotted(): Pair<String, TextPosition> {
        val start = token.start
        val names = mutableListOf(word())
        while (accept(".")) {
            names += word()
        }
        return names.joinToString(".") to span(start)
    }

    private fun name(wrap: (LongName) -> Any = { it }): DataNode {
        val (name, position) = dotted()
        return DataNode(wrap(LongName(name)), position)
    }

    private fun alias(): ShortName? = if (accept("AS")) ShortName(word()) else null

    private fun statement(): IStatement {
        val start = token.start
        val statement: IStatement = when {
            accept("SELECT") -> {
                val items = list(::item)
                val into = when {
                    !accept("INTO") -> null
                    accept("TEMP") -> name(QueryExternalName::TempTable)
                    else -> name(QueryExternalName::Structure)
                }
                expect("FROM")
                val from = list(::source)
                SelectStatement(listOf(UnionPart(items, into, from, where()).from(start)))
            }
            accept("CREATE") -> {
                expect("TEMP")
                expect("TABLE")
                val name = name()
                expect("(")
                val columns = list(::column)
                expect(")")
                CreateTempTableStatement(name, columns)
            }
            accept("DROP") -> DropStatement(name())
            accept("DELETE") -> {
                expect("FROM")
                DeleteStatement(name(), where())
            }
            else -> fail()
        }
        return statement.from(start)
    }

    private fun column(): ColumnDefinition {
        val name = ShortName(word())
        val (typeName, position) = dotted()
        return ColumnDefinition(name, typeName, position)
    }

    private fun where(): ExpressionBase? = if (accept("WHERE")) expression() else null

    private fun item(): SelectListItem {
        val start = token.start
        return (if (accept("*")) AllFieldsSelectListItem() else ExpressionSelectListItem(expression(), alias())).from(start)
    }

    /** A source; its position is that of its name. */
    private fun source(): NamedFromListItem {
        val placeholder = token.kind == PLACEHOLDER
        val (name, position) = if (placeholder) "@#${token.index}" to span(tokens[pos++].start) else dotted()
        return NamedFromListItem(LongName(name), alias(), placeholder).withPosition(position)
    }

    /** An operation of [level] in [LEVELS] or tighter. */
    private fun expression(level: Int = 0): ExpressionBase {
        val start = token.start
        val operators = LEVELS.getOrNull(level) ?: return primary()
        if (level == 2 || level == 6) {
            if (!accept(operators[0])) return expression(level + 1)
            return UnaryExpression(operators[0], expression(level)).from(start)
        }
        var left = expression(level + 1)
        while (operators.any { it.equals(token.text, ignoreCase = true) }) {
            val operator = tokens[pos++].text.uppercase()
            left = if (operator == "IN") {
                expect("(")
                InListExpression(left, list(::expression)).also { expect(")") }
            } else {
                BinaryExpression(operator, left, expression(level + 1))
            }.from(start)
            if (level == 3) break
        }
        return left
    }

    private fun primary(): ExpressionBase {
        val start = token.start
        val current = token
        val expression = when {
            accept("(") -> return expression().also { expect(")") }
            current.kind == NUMBER -> ConstantExpression(BigDecimal(current.text)).also { pos++ }
            current.kind == STRING -> ConstantExpression(current.text.drop(1).dropLast(1).replace("''", "'")).also { pos++ }
            current.kind == PLACEHOLDER -> LiteralParameterExpression(current.index).also { pos++ }
            accept("TRUE") -> ConstantExpression(true)
            accept("FALSE") -> ConstantExpression(false)
            accept("NULL") -> ConstantExpression(null)
            else -> FieldExpression(dotted().first.split("."))
        }
        return expression.from(start)
    }
}
