// Stand-in for the query language library: checking a query literal's statement against its sources.
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.datalayer.views.TableField
import com.e1c.g5.treesql.ast.expressions.BinaryExpression
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.FieldExpression
import com.e1c.g5.treesql.ast.expressions.UnaryExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.QueryExternalName
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.internal.lang.schema.ISelectView
import com.e1c.g5.treesql.internal.lang.schema.ISelectViewField
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.generateFieldAliases
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5rt.types.base.BaseTypes
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import org.threeten.bp.DayOfWeek

fun Throwable.tryGetRawMessage(): String = message ?: toString()

private val NUMBER = TypeDomain.of(listOf(BaseTypes.NUMBER))
private val STRING = TypeDomain.of(listOf(BaseTypes.STRING))
private val BOOLEAN = TypeDomain.of(listOf(BaseTypes.BOOLEAN))
private val COMPARISONS = setOf("=", "<>", "<", ">", "<=", ">=")

/** A field of a SELECT's result, also of the temp table that SELECT INTO TEMP makes. */
private class ExpressionField(
    override val name: ShortName,
    override val nameRu: ShortName,
    override val typeDomain: TypeDomain
) : IExpressionField, ISelectViewField {
    override val qNames: QNames get() = QNames.inStd(Term.term(name.namePlain, nameRu.namePlain))
}

private class SelectView(override val fields: List<ISelectViewField>) : ISelectView

private class TempTableView(
    override val ownName: Term,
    override val name: LongName,
    override val nameRu: LongName,
    override val qNames: QNames,
    override val visibilityScope: VisibilityScope,
    override val fields: List<IField>
) : ITempTableView

class QueryLiteralValidator(
    private val parserFactory: TreeSqlParserFactory,
    private val viewProvider: IViewProvider,
    private val registry: ITypeMirrorRegistry,
    private val valueConverter: Any?,
    private val lang: LangAlias,
    private val firstDayOfWeek: DayOfWeek,
    private val namespaceContext: INamespaceContext,
    private val owner: OwnerContext
) {
    enum class DiagnosticKind { ERROR, WARNING }

    class Diagnostic(val position: TextPosition, val message: String, val kind: DiagnosticKind)

    sealed class Result<out T>(val diagnostics: List<Diagnostic>) {
        class Success<T>(val result: T?, diagnostics: List<Diagnostic>) : Result<T>(diagnostics)
        class Error(diagnostics: List<Diagnostic>) : Result<Nothing>(diagnostics)
    }

    /** Told of a parameter whose types share none with what it is compared with. */
    fun interface ParameterCallback {
        fun incompatibleParameter(position: TextPosition, message: String)
    }

    fun validate(statement: IStatement, container: ParameterContainer, callback: ParameterCallback): Result<IView> {
        val check = Check(container, callback)
        val view = check.statement(statement)
        return if (check.errors.isEmpty()) Result.Success(view, emptyList()) else Result.Error(check.errors)
    }

    /** One validation: the errors found and the sources of FROM by their alias, else their name as written. */
    private inner class Check(val container: ParameterContainer, val callback: ParameterCallback) {
        val errors = mutableListOf<Diagnostic>()
        private var sources: Map<String, List<IField>> = emptyMap()

        private fun report(position: TextPosition?, message: String) {
            errors += Diagnostic(position ?: TextPosition.EMPTY, message, DiagnosticKind.ERROR)
        }

        fun statement(statement: IStatement): IView? = when (statement) {
            is SelectStatement -> select(statement)
            is CreateTempTableStatement -> tempTableView(
                statement.tempTableName.value as LongName,
                statement.columns.map { TableField(it.name, it.name, TypeDomain.of(listOfNotNull(it.type))) }
            )
            is DropStatement -> {
                table(statement.tempTableName.value as LongName, statement.tempTableName.position)
                null
            }
            is DeleteStatement -> {
                val name = statement.tableName.value as LongName
                sources = mapOf(name.namePlain to table(name, statement.tableName.position))
                statement.where?.let { typeOf(it) }
                null
            }
            else -> throw IllegalArgumentException("Unknown statement $statement")
        }

        /** The fields of table [name], found as written or prefixed with the owner module's name. */
        private fun table(name: LongName, position: TextPosition?): List<IField> {
            val view = viewProvider.findView(owner, name)
                .ifEmpty { viewProvider.findView(owner, LongName("${owner.owner.getFullName(lang)}.$name")) }
                .firstOrNull()
            if (view == null) report(position, "Table \"$name\" not found")
            return view?.fields.orEmpty()
        }

        private fun select(statement: SelectStatement): IView {
            val part = statement.unionParts.single()
            sources = part.from.associate { item ->
                (item.alias?.namePlain ?: item.name.namePlain) to if (item.isValueBased) {
                    container.sources[ShortName(item.name.namePlain.removePrefix("&"))]!!.description.fields
                        .map { TableField(it.name, it.nameRu, it.typeDomain) }
                } else {
                    table(item.name, item.position)
                }
            }
            statement.generateFieldAliases(lang)
            val fields: List<ISelectViewField> = part.selectList.flatMap { item ->
                if (item is ExpressionSelectListItem) {
                    item.typeDomain = typeOf(item.expression)
                    listOf(item)
                } else {
                    sources.values.flatten().map { ExpressionField(it.name, it.nameRu, it.typeDomain) }
                }
            }
            part.where?.let { typeOf(it) }
            val externalName = part.externalName?.value
            if (externalName !is QueryExternalName.TempTable) {
                return SelectView(fields)
            }
            return tempTableView(
                externalName.name,
                fields.map { it as? ExpressionField ?: ExpressionField(it.name, it.name, it.typeDomain) }
            )
        }

        private fun tempTableView(ownName: LongName, fields: List<IField>): ITempTableView {
            val module = owner.owner
            val name = "${module.enName()}.$ownName"
            val nameRu = "${module.ruName()}.$ownName"
            val qNames = QNames.create(module.namespace, name, nameRu)
            return TempTableView(Term.term(ownName.namePlain), LongName(name), LongName(nameRu), qNames, owner.scope, fields)
        }

        /** The types of [expression]; unknown names are reported on the way. */
        private fun typeOf(expression: ExpressionBase): TypeDomain = when (expression) {
            is FieldExpression -> fieldType(expression)
            is ConstantExpression -> when (expression.value) {
                is Number -> NUMBER
                is String -> STRING
                is Boolean -> BOOLEAN
                else -> TypeDomain.UNKNOWN
            }
            is ParameterExpression -> TypeDomain.of(
                (container.parameters[expression.name] as TreeSqlParameter.TypeOnly).domain.mirrors.mapNotNull { it.type }
            )
            is UnaryExpression -> {
                typeOf(expression.operand)
                if (expression.operator == "NOT") BOOLEAN else NUMBER
            }
            is InListExpression -> {
                val type = typeOf(expression.expression)
                expression.list.forEach { compare(expression.expression, type, it, typeOf(it)) }
                BOOLEAN
            }
            is BinaryExpression -> {
                val left = typeOf(expression.left)
                val right = typeOf(expression.right)
                if (expression.operator in COMPARISONS) compare(expression.left, left, expression.right, right)
                if (expression.operator in listOf("+", "-", "*", "/")) NUMBER else BOOLEAN
            }
            else -> TypeDomain.UNKNOWN
        }

        /** `Field` in any source, or `Source.Field`; compared ignoring case with the English and the Russian name. */
        private fun fieldType(expression: FieldExpression): TypeDomain {
            val prefix = expression.names.dropLast(1).joinToString(".")
            val name = expression.names.last()
            val field = sources.filterKeys { expression.names.size == 1 || it.equals(prefix, ignoreCase = true) }
                .values.flatten()
                .firstOrNull { it.name.namePlain.equals(name, ignoreCase = true) || it.nameRu.namePlain.equals(name, ignoreCase = true) }
            if (field == null) report(expression.position, "Field \"$expression\" not found")
            return field?.typeDomain ?: TypeDomain.UNKNOWN
        }

        private fun compare(left: ExpressionBase, leftType: TypeDomain, right: ExpressionBase, rightType: TypeDomain) {
            checkParameter(left, leftType, right, rightType)
            checkParameter(right, rightType, left, leftType)
        }

        /** Tells [callback] of a parameter compared with a field whose types it shares none of. */
        private fun checkParameter(parameter: ExpressionBase, type: TypeDomain, field: ExpressionBase, fieldType: TypeDomain) {
            if (parameter is ParameterExpression && field is FieldExpression && !type.isUnknown && !fieldType.isUnknown &&
                type.typesSet.none { it in fieldType.typesSet }
            ) {
                callback.incompatibleParameter(
                    parameter.position ?: TextPosition.EMPTY,
                    "Parameter \"&${parameter.name}\" of type $type cannot be compared with field \"$field\" " +
                        "of type $fieldType"
                )
            }
        }
    }
}
