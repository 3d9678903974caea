/*
 * Binds query literals embedded in source code to result types and compile-time metadata, in three
 * stages that share state through adapters on the model node. produceTypes parses the literal text
 * with its embedded expressions masked, and the batch's last statement decides whether the literal
 * yields a row type. It then attaches a TypesAdapter and a QueryLiteralInfoAdapter to the node,
 * and each node may carry at most one of each. getValueType and validateAndCompileLiteral both
 * read the info adapter and fail when it is absent, so produceTypes must run first for a node.
 * Compilation rebuilds the AST with parameters and value-based sources, validates statements in
 * order against a view provider that tracks temp tables, registers row-structure and temp-table
 * metadata, and caches the result per literal id.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.datalayer.misc.component1
import com.e1c.g5.datalayer.misc.component2
import com.e1c.g5.datalayer.misc.use
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.types.misc.LongNameUtil
import com.e1c.g5.datalayer.types.misc.fromQName
import com.e1c.g5.datalayer.types.misc.stdEnName
import com.e1c.g5.datalayer.types.misc.stdRuName
import com.e1c.g5.datalayer.views.IExpressionField
import com.e1c.g5.datalayer.views.IIdentityField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.impl.CompoundViewProvider
import com.e1c.g5.treesql.QueryLiteralValidator
import com.e1c.g5.treesql.QueryLiteralValidator.DiagnosticKind
import com.e1c.g5.treesql.QueryLiteralValidator.Result
import com.e1c.g5.treesql.tryGetRawMessage
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.withPosition
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.LiteralParameterExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.ast.statements.ITempTableDdlStatement
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.QueryExternalName
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.astprocessing.IQueryNodeIterator
import com.e1c.g5.treesql.astprocessing.nodeIterator
import com.e1c.g5.treesql.customsource.ValueBasedSource
import com.e1c.g5.treesql.customsource.ValueBasedSourceDescription
import com.e1c.g5.treesql.customsource.ValueBasedSourceField
import com.e1c.g5.treesql.g5rt.text.G5DomainTextGenerator
import com.e1c.g5.treesql.internal.lang.schema.ISelectView
import com.e1c.g5.treesql.internal.lang.schema.ISelectViewField
import com.e1c.g5.treesql.internal.lang.transformation.DumbTempTablesViewProvider
import com.e1c.g5.treesql.internal.lang.transformation.DumbTempTablesViewProvider.ModifyViewsResult
import com.e1c.g5.treesql.internal.lang.transformation.initialtransforms.generateFieldAliases
import com.e1c.g5.treesql.internal.parser.AstGenerator
import com.e1c.g5.treesql.internal.parser.TreeSqlRules.BatchContext
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.lang.parameters.TreeSqlParameter.TypeOnly
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5rt.appengine.core.bsl.compiletime.api.CompileTimeServices
import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension
import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension.ExpressionBinderResult
import com.e1c.g5rt.appengine.core.commons.di.DesignTimeQualifier
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.ViewFactory
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.ViewRtMetadataFactory
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableMetadata
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.ViewMetadataTypes
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields.FieldMetadata
import com.e1c.g5rt.appengine.core.mdd.common.IValueFactory
import com.e1c.g5rt.appengine.core.mdd.common.struct.md.FieldExRtMetadataBuilder
import com.e1c.g5rt.appengine.core.mdd.common.struct.md.IStructureLayoutExRtMetadata
import com.e1c.g5rt.appengine.core.mdd.common.struct.md.StructureLayoutExRtMetadataBuilder
import com.e1c.g5rt.appengine.core.mdd.generator.MetadataWriter
import com.e1c.g5rt.appengine.core.mdd.model.collections.MetadataCollections
import com.e1c.g5rt.appengine.core.rtmetadata.api.EnvironmentKind
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector.ReferencePlace
import com.e1c.g5rt.appengine.treesql.xbsl.common.IQueryLiteralValueRtMetadata
import com.e1c.g5rt.appengine.treesql.xbsl.common.IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata
import com.e1c.g5rt.appengine.treesql.xbsl.common.QueryLiteralValueRtMetadataBuilder
import com.e1c.g5rt.appengine.treesql.xbsl.common.QueryLiteralValueRtMetadataBuilder.ParameterInfoRtMetadataBuilder
import com.e1c.g5rt.appengine.treesql.xbsl.common.QueryResultRowMdTypes
import com.e1c.g5rt.appengine.treesql.xbsl.common.TypedQueryResultRowTypeRtMetadataBuilder
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.CollectionValueType
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.NullValueType
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.QueryLiteralValueType
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.RowType
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.UnknownValueType
import com.e1c.g5rt.types.G5GenType
import com.e1c.g5rt.types.G5ParameterizedType
import com.e1c.g5rt.types.G5TypeSet
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.G5TypeVariable
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeRef
import com.e1c.g5rt.types.base.IterableG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import com.e1c.g5rt.xbsl.api.ICompileTimeMetaObject
import com.e1c.g5rt.xbsl.api.ICompileTimeMetaProperty
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.compiler.CompilerDiagnostics.DiagnosticSeverity
import com.e1c.g5rt.xbsl.compiler.ExpressionCompiler.DiagnosticsContext
import com.e1c.g5rt.xbsl.compiler.QueryLiteralUtils.getExpressionStartAndLength
import com.e1c.g5rt.xbsl.compiler.QueryLiteralUtils.getParameterCount
import com.e1c.g5rt.xbsl.compiler.TypeNameUtils.produceTypeFullName
import com.e1c.g5rt.xbsl.engine.image.constant.ConstantIterable
import com.e1c.g5rt.xbsl.language.model.ExpressionType
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.ModelElement
import com.e1c.g5rt.xbsl.language.model.ModelNode
import com.e1c.g5rt.xbsl.language.model.ModelUtils
import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode

import java8.util.function.Function

import org.eclipse.xtext.nodemodel.ICompositeNode
import org.eclipse.xtext.nodemodel.util.NodeModelUtils
import org.eclipse.xtext.util.LineAndColumn
import org.threeten.bp.DayOfWeek

/**
 * Singleton extension for query literal values; its own members are only vals, while per-literal
 * state lives in node adapters and in the services cache.
 */
@DesignTimeQualifier
internal object QueryLiteralBinder : CompileTimeExtension<IQueryLiteralValueRtMetadata> {

    /**
     * Cache key under which the compile-time services map each literal id to its
     * LiteralValueResult, so a literal compiled once replays its diagnostics instead of being
     * compiled again.
     */
    private const val QUERY_RESULT_VALIDATE_KEY: String =
        "QueryLiteralBinderValidateResult"
    private val QUERY_RESULT_ROW_TERM: Term =
        Term.term("QueryResultRow", "СтрокаРезультатаЗапроса")

    /**
     * Generated parameter names are this prefix plus an index over distinct expression texts,
     * giving P0, P1 and so on in order of first appearance.
     */
    private const val PARAM_PREFIX: String = "P"

    /**
     * Returned when no batch can be built, so callers that destructure the pair receive both a
     * null batch and a null container.
     */
    private val EMPTY_PAIR: Pair<Batch?, ParameterContainer?> = Pair(null, null)

    /**
     * Fallback value-based source with no rows and a single field of unknown type. It is returned
     * whenever the source's type cannot be turned into a field list, so the query can still be
     * generated and validated after the error is reported.
     */
    private val EMPTY_SOURCE: ValueBasedSource =
        ValueBasedSource.createNotNullable(
            emptyList(),
            ValueBasedSourceDescription(
                listOf(
                    ValueBasedSourceField(
                        ShortName.stdEnName("Field"),
                        ShortName.stdRuName("Поле"),
                        TypeDomain.UNKNOWN
                    )
                )
            )
        )

    /**
     * Single field of unknown type, used for temp tables whose real columns are not known, either
     * because validation failed or because no batch was generated.
     */
    private val UNKNOWN_FIELD: FieldMetadata =
        FieldMetadata(ShortName.unqualified("Field"), ShortName.unqualified("Поле"), TypeDomain.UNKNOWN, null)

    override fun getDesignTimeQualifier(): QueryLiteralValueType = QueryLiteralValueType.INSTANCE

    /**
     * Returns the row types bound to the literal and records the parse state for later stages. The
     * result is memoized on the node through a TypesAdapter, so repeated calls return the same
     * list without reparsing. Only a final select that does not create a temp table yields a type.
     * A Structure external name gives a type named after it, while a missing name gives a
     * placeholder named by line and column. DML, temp-table DDL, temp-table selects and unparsable
     * text give an empty list.
     */
    override fun produceTypes(
        langAlias: LangAlias,
        moduleName: ModuleName,
        scope: VisibilityScope,
        content: String,
        node: ModelNode
    ): Collection<ExpressionBinderResult> {
        require(node is QueryLiteralNode) {
            "expected $node to be ${QueryLiteralNode::class.java}"
        }
        val typesAdapters = node.eAdapters().asSequence().filter { it is TypesAdapter }
        // Zero adapters or one adapter are accepted; exactly one means types were already produced
        // and are returned below.
        check(typesAdapters.count() <= 1) {
            "Multiple ${TypesAdapter::class.java} adapters for $node"
        }
        val typesAdapter = typesAdapters.singleOrNull() as TypesAdapter?
        if (typesAdapter != null) {
            return typesAdapter.types
        }
        val compositeNode: ICompositeNode = NodeModelUtils.getNode(node)
        val parser: ITreeSqlParser =
            TreeSqlParserFactory.createPromiscuous(langAlias, false, true)
        // The parser sees masked placeholders instead of host-language expressions, and positions
        // in the parsed AST still match offsets in the original content.
        val replaced = replaceParameterExpressions(node, content)
        // A TreeSqlException is not rethrown. It is kept so that compileLiteral can report it as
        // an error diagnostic, while the batch and the parsed model both become null.
        var parseError: TreeSqlException? = null
        val (batch: Batch?, parsedModel: BatchContext?) = try {
            val parsedNodeInfo = parser.parseBatch(replaced)
            parsedNodeInfo.nodeInfo.node to (parsedNodeInfo.parsedModel as BatchContext)
        } catch (e: TreeSqlException) {
            parseError = e
            null to null
        }
        // The literal's line and column in the source feed the placeholder row type name and the
        // literal id, so they differ for each literal position in a module.
        val lineAndColumn: LineAndColumn = NodeModelUtils.getLineAndColumn(compositeNode, compositeNode.offset)

        // Set only when the final select has no external name; the flag is stored in the RowKind
        // built by prepareInfoAdapter.
        var noExternalName = false
        // Only the last statement decides the literal's result type; earlier statements matter
        // only for temp-table tracking in prepareInfoAdapter.
        val lastStatement: IStatement? = batch?.statements?.last()
        val results: List<ExpressionBinderResult> = when (lastStatement) {
            null -> emptyList()
            is IDmlStatement, is ITempTableDdlStatement -> emptyList()
            is SelectStatement -> {
                if (lastStatement.isTempTableCreation) {
                    emptyList()
                } else {
                    // The external name is taken from the first union part only.
                    val externalName: DataNode? = lastStatement.unionParts.first().externalName
                    if (externalName == null) {
                        noExternalName = true
                        listOf(createPlaceholderResult(moduleName, scope, lineAndColumn))
                    } else {
                        // A non-null external name must be a Structure, otherwise the check throws
                        // IllegalStateException. The result spans the name's start index, or 0
                        // when it has no position, with the name's length, and it uses the plain
                        // name as both its English and its Russian name.
                        check(externalName.value is QueryExternalName.Structure)
                        listOf(
                            createResult(
                                moduleName,
                                scope,
                                externalName.position?.startIndex ?: 0,
                                (externalName.value as QueryExternalName).name.namePlain.length,
                                (externalName.value as QueryExternalName).name.namePlain,
                                (externalName.value as QueryExternalName).name.namePlain
                            )
                        )
                    }
                }
            }
            else -> throw UnsupportedOperationException(
                "Unknown statement ${lastStatement.javaClass}"
            )
        }

        // A row type exists only when exactly one result was produced and it is a RowType; every
        // other outcome leaves null, which makes the literal a ValueKind.
        val rowType: RowType? = results.singleOrNull()?.typeSpec as? RowType
        // The info adapter is attached before the TypesAdapter. prepareInfoAdapter fails if an
        // info adapter already exists, so the memoized early return above is what keeps a second
        // call from reaching it.
        prepareInfoAdapter(moduleName, scope, lineAndColumn, node, batch, parsedModel, parseError, rowType, noExternalName)

        node.eAdapters().add(TypesAdapter(results))
        return results
    }

    // Replaces every embedded expression with a placeholder of the same length so that text offsets are kept.
    private fun replaceParameterExpressions(node: QueryLiteralNode, content: String): String {
        val resultContent = StringBuilder(content)
        // Start and length come from the node, not from the buffer being edited; this holds only
        // because no replacement changes the buffer's length.
        for (parameterIndex in 0 until getParameterCount(node)) {
            val (startIndex, length) = getExpressionStartAndLength(node, parameterIndex)
            resultContent.replace(startIndex, startIndex + length, makePlaceholder(length))
        }
        return resultContent.toString()
    }

    /**
     * Builds '@' followed by length minus one '#' characters, so a five-character expression
     * becomes "@####". Lengths below 2 fail the require, so every placeholder contains at least
     * one '#'.
     */
    private fun makePlaceholder(length: Int): String {
        require(length >= 2) { "Expected length >= 2, but got $length" }
        return "@${"#".repeat(length - 1)}"
    }

    /**
     * Attaches the QueryLiteralInfoAdapter with the module, scope, literal kind, literal id,
     * batch, parsed model, parse error and a list of temp-table actions. The list has one entry
     * per statement, null for statements that touch no temp table, so compileLiteral can look
     * actions up by statement index.
     */
    private fun prepareInfoAdapter(
        moduleName: ModuleName,
        scope: VisibilityScope,
        lineAndColumn: LineAndColumn,
        element: ModelElement,
        batch: Batch?,
        parsedModel: BatchContext?,
        parseError: TreeSqlException?,
        rowType: RowType?,
        noExternalName: Boolean
    ) {
        val infoAdapters = element.eAdapters().asSequence().filter { it is QueryLiteralInfoAdapter }
        check(infoAdapters.count() <= 1) {
            "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $element"
        }
        // A second call for the same element fails here, so this runs exactly once per node.
        check(infoAdapters.singleOrNull() == null) {
            "${QueryLiteralInfoAdapter::class.java} already set for $element"
        }
        // Entry i belongs to statement i. DROP handling below rewrites earlier entries in place,
        // so the list must stay aligned with batch.statements.
        val tableActions = mutableListOf<QueryLiteralInfoAdapter.TempTableAction?>()
        var externalNamePosition: TextPosition? = null
        // With a parse error the batch is null and the list stays empty.
        if (batch != null) {
            for (statement: IStatement in batch.statements) {
                val tableAction: QueryLiteralInfoAdapter.TempTableAction? =
                    when (statement) {
                        is CreateTempTableStatement -> {
                            // A CREATE TEMP TABLE defines a table under its plain name and its
                            // module-qualified names, positioned at the name. A definition starts
                            // as not batch-internal and is converted with asBatchInternal later
                            // when a DROP in this batch names it or when the literal returns rows.
                            QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition(
                                (statement.tempTableName.value as LongName).namePlain,
                                qualifiedTypeNames(
                                    moduleName,
                                    (statement.tempTableName.value as LongName).namePlain
                                ),
                                statement.tempTableName.position,
                                false
                            )
                        }
                        is SelectStatement -> {
                            if (statement.isTempTableCreation) {
                                // A select that creates a temp table takes the table name from its
                                // first union part, whose external name the code requires to be
                                // non-null.
                                val externalName: DataNode = statement.unionParts[0].externalName!!
                                val namePlain: String =
                                    (externalName.value as QueryExternalName).name.namePlain
                                QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition(
                                    namePlain,
                                    qualifiedTypeNames(moduleName, namePlain),
                                    externalName.position,
                                    false
                                )
                            } else {
                                // For an ordinary select the external name position is remembered;
                                // when several selects have one, the last one wins.
                                if (statement.unionParts[0].externalName != null) {
                                    externalNamePosition = statement.unionParts[0].externalName!!.position
                                }
                                null
                            }
                        }
                        is DropStatement -> {
                            val tempTableName: DataNode = statement.tempTableName
                            val namePlain: String = (tempTableName.value as LongName).namePlain
                            // The dropped name is reduced to its own name by stripping a module
                            // prefix. The English full name is tried first, then the Russian full
                            // name, then the short English and Russian module names. For a module
                            // named Sales, "Sales.Tmp" becomes "Tmp", and a name without a prefix
                            // is kept as it is.
                            val ownName: String = when {
                                namePlain.startsWith("${moduleName.tryGetQNames().en().fullName}.") ->
                                    namePlain.substring(moduleName.tryGetQNames().en().fullName.length + 1)
                                namePlain.startsWith("${moduleName.tryGetQNames().ru().fullName}.") ->
                                    namePlain.substring(moduleName.tryGetQNames().ru().fullName.length + 1)
                                namePlain.startsWith("${moduleName.name.en()}.") ->
                                    namePlain.substring(moduleName.name.en().length + 1)
                                namePlain.startsWith("${moduleName.name.ru()}.") ->
                                    namePlain.substring(moduleName.name.ru().length + 1)
                                else -> namePlain
                            }
                            // Every earlier definition with the same own name is found, not only
                            // the most recent one.
                            val definitionIndices: List<Int> = tableActions.asSequence()
                                .withIndex()
                                .filter { (_, action) ->
                                    action is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition &&
                                        action.ownName == ownName
                                }
                                .map { it.index }
                                .toList()
                            // Those definitions become batch-internal because this batch drops
                            // them itself, and the reference is batch-internal exactly when at
                            // least one such definition exists. A drop before any definition
                            // therefore refers to a table from outside the batch.
                            for (index: Int in definitionIndices) {
                                val action: QueryLiteralInfoAdapter.TempTableAction? = tableActions[index]
                                check(action is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition)
                                tableActions[index] = action.asBatchInternal()
                            }
                            QueryLiteralInfoAdapter.TempTableAction.TempTableReference(
                                ownName,
                                qualifiedTypeNames(moduleName, ownName),
                                tempTableName.position,
                                definitionIndices.isNotEmpty()
                            )
                        }
                        else -> null
                    }
                // A null is appended for statements that neither define nor drop a temp table,
                // which keeps the indices aligned.
                tableActions.add(tableAction)
            }
        }
        // When the literal returns rows, every temp table it defines is treated as batch-internal,
        // so compileLiteral registers none of them as metadata outside the literal.
        if (rowType != null) {
            tableActions.replaceAll {
                if (it is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition)
                    it.asBatchInternal()
                else
                    it
            }
        }
        // RowKind carries the row type, the placeholder flag and the last select's external name
        // position; any other outcome gives ValueKind. This method creates only these two kinds.
        val kind: QueryLiteralInfoAdapter.LiteralKind =
            if (rowType != null)
                QueryLiteralInfoAdapter.LiteralKind.RowKind(
                    rowType, noExternalName, externalNamePosition
                )
            else
                QueryLiteralInfoAdapter.LiteralKind.ValueKind

        // The literal id is the module's English full name joined by a dot with the placeholder
        // name, for example Sales.QueryResultRow$12$5; it keys the validation cache.
        element.eAdapters().add(
            QueryLiteralInfoAdapter(
                moduleName,
                ModelUtils.getContainerOfType(element, LanguageModelElement::class.java),
                scope,
                kind,
                "${moduleName.tryGetQNames().getFullName(LangAlias.English)}.${
                    placeholderName(lineAndColumn)
                }",
                batch,
                tableActions,
                parsedModel,
                parseError
            )
        )
    }

    /**
     * Placeholder type with zero offset and zero length. Both of its names encode the literal's
     * line and column, so two unnamed literals in one module get distinct types.
     */
    private fun createPlaceholderResult(
        moduleName: ModuleName,
        scope: VisibilityScope,
        lineAndColumn: LineAndColumn
    ): ExpressionBinderResult =
        createResult(
            moduleName,
            scope,
            0,
            0,
            placeholderName(lineAndColumn),
            "${QUERY_RESULT_ROW_TERM.ru()}\$${lineAndColumn.line}\$${lineAndColumn.column}"
        )

    private fun placeholderName(lineAndColumn: LineAndColumn): String =
        "${QUERY_RESULT_ROW_TERM.en()}\$${lineAndColumn.line}\$${lineAndColumn.column}"

    /**
     * Builds a RowType qualified under the module in the module's namespace, with names "<module
     * en>.<own en>" and "<module ru>.<own ru>"; module Sales and own name Row give Sales.Row. The
     * offset and length are passed through unchanged, and the environment is always EVERYWHERE.
     */
    private fun createResult(
        moduleName: ModuleName,
        scope: VisibilityScope,
        offset: Int,
        length: Int,
        enName: String,
        ruName: String
    ): ExpressionBinderResult {
        val ownName: Term = Term.term(enName, ruName)
        val moduleQNames: QNames = moduleName.tryGetQNames()
        val name: QNames = QNames.create(
            moduleQNames.namespace,
            "${moduleQNames.enName()}.${ownName.en()}",
            "${moduleQNames.ruName()}.${ownName.ru()}"
        )
        val rowType = RowType(name, ownName, scope)
        return ExpressionBinderResult(
            rowType,
            EnvironmentKind.EVERYWHERE,
            offset,
            length
        )
    }

    /**
     * Maps the info adapter to a value type: a parse error gives NullValueType whatever the kind,
     * ValueKind gives UnknownValueType, RowKind gives a collection of its row type, and
     * StandardKind gives null. It throws IllegalStateException when produceTypes has not attached
     * the adapter.
     */
    override fun getValueType(
        moduleName: ModuleName,
        content: String,
        node: ModelNode
    ): IG5Type? {
        require(node is QueryLiteralNode) {
            "expected $node to be ${QueryLiteralNode::class.java}"
        }
        val infoAdapters = node.eAdapters().asSequence().filter { it is QueryLiteralInfoAdapter }
        check(infoAdapters.count() <= 1) {
            "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $node"
        }
        val literalInfo: QueryLiteralInfoAdapter =
            infoAdapters.singleOrNull() as QueryLiteralInfoAdapter?
                ?: throw IllegalStateException(
                    "${QueryLiteralInfoAdapter::class.java} not set for $node"
                )
        if (literalInfo.parseError != null) {
            return NullValueType.INSTANCE
        }
        return when (val kind: QueryLiteralInfoAdapter.LiteralKind = literalInfo.kind) {
            QueryLiteralInfoAdapter.LiteralKind.ValueKind ->
                UnknownValueType.INSTANCE
            QueryLiteralInfoAdapter.LiteralKind.StandardKind ->
                null
            is QueryLiteralInfoAdapter.LiteralKind.RowKind ->
                CollectionValueType.of(kind.rowType)
        }
    }

    /**
     * Compiles each literal id once and caches the metadata together with the diagnostics
     * collected during compilation. A later call with the same id replays the cached diagnostics
     * into the new context and returns the cached metadata without compiling again.
     */
    override fun validateAndCompileLiteral(
        content: String,
        node: ModelNode,
        currentNs: NamespaceTerm,
        nsContext: INamespaceContext,
        realServices: CompileTimeServices,
        fullMOProvider: Function<G5TypeSpec, ICompileTimeMetaObject>,
        realContext: DiagnosticsContext
    ): IQueryLiteralValueRtMetadata {
        require(node is QueryLiteralNode) {
            "expected $node to be ${QueryLiteralNode::class.java}"
        }
        val infoAdapters = node.eAdapters().asSequence().filter { it is QueryLiteralInfoAdapter }
        check(infoAdapters.count() <= 1) {
            "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $node"
        }
        val literalInfo: QueryLiteralInfoAdapter =
            infoAdapters.singleOrNull() as QueryLiteralInfoAdapter?
                ?: throw IllegalStateException(
                    "${QueryLiteralInfoAdapter::class.java} not set for $node"
                )
        // The cache is obtained from the services under a fixed key; this code stores only
        // LiteralValueResult values in it, keyed by literal id.
        val cache = realServices.getCache(QUERY_RESULT_VALIDATE_KEY) as MutableMap<Any, Any>
        val cached: Any? = cache[literalInfo.literalId]
        if (cached == null) {
            val diagnostics: MutableList<LiteralValueResult.Diagnostic> = mutableListOf()
            // The collector receives both the real context and the list that is cached below, and
            // the replay loop further down reads that list.
            val context = DiagnosticsCollector(realContext, diagnostics)
            val detector = realServices.queryLiteralMdReferenceDetector()
            val services = ServicesWrapper(realServices, detector)
            // Before compiling, the detector is given the literal's producing paths, and its
            // metadata paths as unresolvable forward references. Each path is marked CONST when
            // the literal has no enclosing method and METHOD otherwise, and both registrations are
            // held through use only for the duration of compileLiteral.
            val metadata: IQueryLiteralValueRtMetadata = detector.addProducingPaths(literalInfo.pathNames).use {
                detector.addUnresolvableForwardPaths(
                    literalInfo.metadataPaths.associateWith {
                        if (literalInfo.method == null)
                            ReferencePlace.CONST
                        else
                            ReferencePlace.METHOD
                    }
                ).use {
                    compileLiteral(node, nsContext, services, fullMOProvider, context, literalInfo)
                }
            }
            val previous: Any? = cache.put(literalInfo.literalId, LiteralValueResult(metadata, diagnostics))
            // A result must not already exist for this id, since the lookup above found none; an
            // existing entry fails the check.
            check(previous == null) {
                "validate result was already cached, $previous"
            }
            return metadata
        }
        check(cached is LiteralValueResult) {
            "Expected ${LiteralValueResult::class.java} but got ${cached.javaClass}"
        }
        for (diagnostic: LiteralValueResult.Diagnostic in cached.diagnostics) {
            // The length is rebuilt from the stored start and end offsets.
            realContext.addDiagnostic(diagnostic.start, diagnostic.end - diagnostic.start, diagnostic.message, diagnostic.kind)
        }
        return cached.value
    }

    /**
     * Reports any parse error and any temp-table name conflicts, rebuilds the AST with parameters
     * substituted, and fills the builder with work text and parameters. It then validates
     * statements in order against a view provider that gains and loses temp tables as the batch
     * proceeds, registering row-structure and temp-table metadata along the way. Compilation
     * continues after errors, so metadata is registered even for a broken literal.
     */
    private fun compileLiteral(
        node: QueryLiteralNode,
        nsContext: INamespaceContext,
        services: CompileTimeServices,
        fullMOProvider: Function<G5TypeSpec, ICompileTimeMetaObject>,
        context: DiagnosticsContext,
        literalInfo: QueryLiteralInfoAdapter
    ): IQueryLiteralValueRtMetadata {
        val parseError: TreeSqlException? = literalInfo.parseError
        // The parse error is reported, but compilation goes on; with no parsed model no batch is
        // generated and only fallback metadata is registered below.
        if (parseError != null) {
            val position: TextPosition = parseError.position ?: TextPosition.EMPTY
            context.addDiagnostic(
                position.startIndex,
                position.length,
                parseError.tryGetRawMessage(),
                DiagnosticSeverity.ERROR
            )
        }
        // Each temp table the literal defines is checked against persistent views under its name
        // in the current language. A clash is an error and marks the definition REGULAR, which
        // keeps it out of the view provider and out of registerTempTableMetadata.
        // registerTempTableView may still register it with the duplicate flag set.
        for (tableInfo: QueryLiteralInfoAdapter.TempTableAction? in literalInfo.tempTableActions) {
            if (tableInfo !is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition) {
                continue
            }
            val name: LongName =
                if (services.langAlias() == LangAlias.English)
                    LongNameUtil.fromQName(tableInfo.qualifiedNames.en())
                else
                    LongNameUtil.fromQName(tableInfo.qualifiedNames.ru())
            if (services.dataLayerServices().viewProvider().findView(null, name).isNotEmpty()) {
                context.addDiagnostic(
                    tableInfo.position?.startIndex ?: 0,
                    tableInfo.position?.length ?: 0,
                    IMessageList.getInstance().full_temp_table_name_conflicts_with_persistent(name.fullName),
                    DiagnosticSeverity.ERROR
                )
                tableInfo.duplicateKind = QueryLiteralInfoAdapter.TempTableDuplicateKind.REGULAR
            }
        }
        val kind: QueryLiteralInfoAdapter.LiteralKind = literalInfo.kind
        val rowType: RowType? =
            (kind as? QueryLiteralInfoAdapter.LiteralKind.RowKind)?.rowType
        val registry: ITypeMirrorRegistry = services.dataLayerServices().typeMirrorRegistry()
        val generator =
            AstGenerator(
                registry,
                nsContext,
                literalInfo.moduleName.tryGetQNames(),
                services.langAlias(),
                false,
                false,
                true
            )
        // Parameters are collected before the batch is generated, because
        // LiteralParameterExpression indices and value-based source placeholders index into this
        // list.
        val parameters: List<ParameterInfo> = collectParameterInfos(context)
        // Without a parsed model, which happens after a parse error, both the batch and the
        // container are null.
        val (batch: Batch?, container: ParameterContainer?) =
            if (literalInfo.parsedModel != null)
                generateBatch(services, context, fullMOProvider, generator, literalInfo, parameters)
            else
                EMPTY_PAIR
        val builder: QueryLiteralValueRtMetadataBuilder =
            QueryLiteralValueRtMetadataBuilder.create()
                .setOriginalText(node.literalText)
                .setModuleName(literalInfo.moduleName.tryGetQNames())
                .setVisibilityScope(literalInfo.visibilityScope)
                .setRowType(rowType)
        fillQueryTextAndParameters(
            services,
            batch,
            parameters,
            builder,
            container
        )
        // Layers the temp-table provider over persistent views. Validated temp tables are added to
        // this provider and dropped ones removed, so later statements in the batch resolve tables
        // created by earlier ones.
        val viewProvider: DumbTempTablesViewProvider = DumbTempTablesViewProvider.create(
            CompoundViewProvider(
                services.dataLayerServices().tempTableViewProvider(),
                services.dataLayerServices().viewProvider()
            ),
            true
        )
        val validator = QueryLiteralValidator(
            TreeSqlParserFactory,
            viewProvider,
            services.dataLayerServices().typeMirrorRegistry(),
            services.dataLayerServices().baseValueConverter(),
            services.langAlias(),
            DayOfWeek.MONDAY,
            nsContext,
            OwnerContext(literalInfo.moduleName.tryGetQNames(), literalInfo.visibilityScope)
        )
        // With no batch nothing is validated. A row literal still gets a structure with a single
        // placeholder field, and definitions that are not batch-internal get metadata with one
        // unknown field.
        if (batch == null) {
            if (kind is QueryLiteralInfoAdapter.LiteralKind.RowKind) {
                produceFakeResultStructureMd(services, checkNotNull(rowType), null)
            }
            for (tableAction: QueryLiteralInfoAdapter.TempTableAction? in literalInfo.tempTableActions) {
                registerTempTableMetadata(services, literalInfo.visibilityScope, tableAction)
            }
        } else {
            // A non-null batch always comes with a container, because generateBatch returns either
            // both or EMPTY_PAIR.
            checkNotNull(container)
            // Only the first plain select of a row literal defines the row structure; any later
            // one is an error, reported once at the second such select.
            var hadSelect = false
            var selectWarned = false
            for ((index, statement: IStatement) in batch.statements.withIndex()) {
                // Statements are validated in order so that the view provider reflects the temp
                // tables created and dropped by earlier statements.
                val result: Result<IView> = validator.validate(statement, container, ParameterTypeCallback(context))
                reportDiagnostics(context, result)
                // The lookup relies on the regenerated batch having the same statement count as
                // the batch parsed in produceTypes.
                val tableAction: QueryLiteralInfoAdapter.TempTableAction? = literalInfo.tempTableActions[index]
                if (tableAction is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition) {
                    if (tableAction.isBatchInternal &&
                        tableAction.duplicateKind == QueryLiteralInfoAdapter.TempTableDuplicateKind.NONE
                    ) {
                        // Only batch-internal definitions without a duplicate enter the provider.
                        // When validation failed, a view built from metadata with one unknown
                        // field is added instead, so later statements can still find the table by
                        // name.
                        val view: ITempTableView =
                            when (result) {
                                is Result.Success ->
                                    result.result as ITempTableView
                                is Result.Error ->
                                    ViewFactory.createView(
                                        emptySet(),
                                        createTempTableMetadata(
                                            tableAction,
                                            literalInfo.visibilityScope
                                        ),
                                        IValueFactory.DefaultValueFactory.INSTANCE
                                    ) as ITempTableView
                            }
                        // A rejected add is reported as an error at the definition's name.
                        val modifyResult = viewProvider.addViewWithDiagnostic(view)
                        if (modifyResult is ModifyViewsResult.Error) {
                            val position: TextPosition = tableAction.position ?: TextPosition.EMPTY
                            context.addDiagnostic(
                                position.startIndex,
                                position.length,
                                modifyResult.diagnostic,
                                DiagnosticSeverity.ERROR
                            )
                        }
                    }
                } else if (tableAction is QueryLiteralInfoAdapter.TempTableAction.TempTableReference) {
                    // Dropping a batch-internal table removes it from the provider by its English
                    // qualified name, so later statements no longer see it. Dropping a table from
                    // outside the batch is an error only when the literal returns rows.
                    if (tableAction.isBatchInternal) {
                        viewProvider.removeView(LongNameUtil.fromQName(tableAction.qualifiedNames.en()), true)
                    } else if (rowType != null) {
                        val position: TextPosition = tableAction.position ?: TextPosition.EMPTY
                        val fullName: String =
                            tableAction.qualifiedNames.inLang(services.langAlias()).fullName
                        context.addDiagnostic(
                            position.startIndex,
                            position.length,
                            IMessageList.getInstance().drop_temp_tables_created_outside_batch_in_select_batch_not_allowed(
                                fullName
                            ),
                            DiagnosticSeverity.ERROR
                        )
                    }
                }
                // Selects that create temp tables do not count as result selects.
                if (rowType != null && statement is SelectStatement && !statement.isTempTableCreation) {
                    if (hadSelect) {
                        if (!selectWarned) {
                            val position: TextPosition = statement.position ?: TextPosition.EMPTY
                            context.addDiagnostic(
                                position.startIndex,
                                position.length,
                                IMessageList.getInstance()
                                    .multiple_statements_with_selection_not_supported(),
                                DiagnosticSeverity.ERROR
                            )
                            selectWarned = true
                        }
                    } else {
                        registerSelectResultStructure(services, rowType, batch, result)
                    }
                    hadSelect = true
                }
                // Runs for every statement; registerTempTableView ignores anything that is not a
                // temp-table definition.
                registerTempTableView(services, literalInfo.visibilityScope, result, tableAction)
            }
        }
        return builder.build()
    }

    /**
     * Sets the executable text and the parameter list. A null batch, or a container with no
     * parameters and no sources, leaves the work text null. Otherwise the batch is rendered in the
     * current language, and the parameter list gets one entry per embedded expression in order.
     * Constant entries have a null name, and the list is set only when at least one parameter is
     * not constant.
     */
    private fun fillQueryTextAndParameters(
        services: CompileTimeServices,
        batch: Batch?,
        parameters: List<ParameterInfo>,
        builder: QueryLiteralValueRtMetadataBuilder,
        container: ParameterContainer?
    ) {
        if (batch != null && container != null) {
            if (container.parameterNames.isEmpty() &&
                container.sourceNames.isEmpty()
            ) {
                builder.setWorkText(null)
                return
            }
            val textBuilder = QueryStringBuilder(services.langAlias())
            G5DomainTextGenerator(textBuilder).visit(batch, Unit)
            builder.setWorkText(textBuilder.toString())
            val parameterInfos = mutableListOf<IParameterInfoRtMetadata>()
            var allConstant = true
            for (parameterInfo: ParameterInfo in parameters) {
                val name: ShortName = ShortName.unqualified(parameterInfo.name)
                val parameterBuilder: ParameterInfoRtMetadataBuilder =
                    ParameterInfoRtMetadataBuilder.create()
                if (parameterInfo.value != null) {
                    parameterBuilder.setName(null)
                } else {
                    allConstant = false
                    // The source flag is true when the same parameter name is also used as a
                    // value-based source in a FROM clause.
                    parameterBuilder.setName(name).setSource(
                        container.sourceNames.contains(name)
                    )
                }
                parameterInfos.add(parameterBuilder.build())
            }
            if (!allConstant) {
                builder.setParameters(MetadataCollections.copyOf(parameterInfos))
            }
            return
        }
        builder.setWorkText(null)
    }

    /**
     * Reads the text, type and compile-time value of each embedded expression from the context, in
     * expression index order.
     */
    private fun collectParameterInfos(context: DiagnosticsContext): List<ParameterInfo> {
        val rawParameters: List<RawParameterInfo> = (0 until context.getExpressionCount()).map {
            RawParameterInfo(context.getExpressionText(it), context.getExpressionType(it), context.getExpressionValue(it))
        }
        // Equal expressions share one parameter name.
        val parameterNames: Map<String, String> = rawParameters.asSequence()
            .map { it.expressionText }
            .distinct()
            .withIndex()
            .associate { (index, expressionText) -> expressionText to "$PARAM_PREFIX$index" }
        // For expression texts a, b, a the result has three entries named P0, P1 and P0, one per
        // expression index.
        return rawParameters.map { info ->
            ParameterInfo(parameterNames.getValue(info.expressionText), info.expressionText, info.typeInfo, info.value)
        }
    }

    /**
     * Builds the AST from the parsed model and walks it, replacing each LiteralParameterExpression
     * with a named parameter, or with a constant when the expression has a compile-time value.
     * Value-based sources named by a placeholder are renamed to parameter references. It returns
     * the batch with a container of parameter types and sources, and an AST error is reported and
     * yields EMPTY_PAIR.
     */
    private fun generateBatch(
        services: CompileTimeServices,
        context: DiagnosticsContext,
        fullMOProvider: Function<G5TypeSpec, ICompileTimeMetaObject>,
        generator: AstGenerator,
        literalInfo: QueryLiteralInfoAdapter,
        parameters: List<ParameterInfo>
    ): Pair<Batch?, ParameterContainer?> {
        val batch: Batch = try {
            generator.visitBatch(literalInfo.parsedModel!!)
        } catch (e: TreeSqlException) {
            val position: TextPosition = e.position ?: TextPosition.EMPTY
            context.addDiagnostic(
                position.startIndex,
                position.length,
                e.tryGetRawMessage(),
                DiagnosticSeverity.ERROR
            )
            return EMPTY_PAIR
        }
        val parameterTypes = mutableMapOf<ShortName, TypeOnly>()
        val sources = mutableMapOf<ShortName, ValueBasedSource>()
        val iterator: IQueryNodeIterator = batch.nodeIterator()
        val inListConstants: MutableList<Pair<InListExpression, ConstantExpression>> =
            mutableListOf()
        while (iterator.hasNext()) {
            val node: IQueryNode = iterator.next()
            if (node is LiteralParameterExpression) {
                // node.index selects the ParameterInfo; a non-null value means the expression was
                // evaluated at compile time and is inlined.
                val parameterInfo: ParameterInfo = parameters[node.index]
                val name: ShortName = ShortName.unqualified(parameterInfo.name)
                val constantValue: Any? = parameterInfo.value
                val expression: ExpressionBase
                if (constantValue == null) {
                    expression = ParameterExpression(name)
                } else {
                    val constant: ConstantExpression =
                        ConstantExpression.Description.host(constantValue)
                    // An iterable constant directly inside IN is recorded and expanded after the
                    // walk, so the list is not edited while it is being iterated.
                    if (node.parent is InListExpression && constantValue is ConstantIterable) {
                        inListConstants.add(node.parent as InListExpression to constant)
                    }
                    expression = constant
                }
                // The replacement keeps the original position, so later diagnostics point at the
                // source expression. A parameter type is recorded even when a constant was
                // inlined.
                iterator.replace(expression.withPosition(node.position))
                parameterTypes[name] = buildParameterType(services, context, parameterInfo, node.position!!)
                continue
            }
            if (node is NamedFromListItem && node.isValueBased) {
                val namePlain: String = node.name.namePlain
                // The text after the two-character prefix is parsed as the parameter index; if
                // parameters[2] is named P1, the source becomes "&P1" and its description is built
                // from that expression's type.
                if (namePlain.startsWith("@#")) {
                    val parameterInfo: ParameterInfo = parameters[Integer.parseInt(namePlain.substring("@#".length))]
                    val name: ShortName = ShortName.unqualified(parameterInfo.name)
                    node.name = LongName.unqualified("&${name.namePlain}")
                    sources[name] = buildValueBasedSource(
                        services, context, fullMOProvider, parameterInfo.typeInfo, node.position!!
                    )
                }
            }
        }
        // An iterable constant inside IN (...) is expanded into its separate values.
        for ((expression: InListExpression, constant: ConstantExpression) in inListConstants) {
            // Elements are matched by equality with the recorded constant. After a replacement the
            // index skips past the inserted values, so they are not scanned again: [1, C, 5] with
            // C holding 2 and 3 becomes [1, 2, 3, 5]. A null element fails at !!.
            var index = 0
            while (index < expression.list.size) {
                if (expression.list[index] == constant) {
                    val values: List<Any?> = (constant.value as ConstantIterable).values
                    val expanded: List<ConstantExpression> = values.map {
                        ConstantExpression.Description.host(it!!).withPosition(constant.position)
                    }
                    expression.list.removeAt(index)
                    expression.list.addAll(index, expanded)
                    index += expanded.size
                    continue
                }
                index++
            }
        }
        return batch to ParameterContainer.create(parameterTypes, sources)
    }

    /**
     * Iterable types contribute their single type argument's types instead of themselves, so
     * {Number, Iterable<String>} becomes {Number, String}. The first TypeOnly argument is true
     * when any type was iterable, and the expression text is passed through as the last argument.
     */
    private fun buildParameterType(
        services: CompileTimeServices,
        context: DiagnosticsContext,
        parameterInfo: ParameterInfo,
        position: TextPosition
    ): TypeOnly {
        val (iterableTypes: List<IG5Type>, otherTypes: List<IG5Type>) = parameterInfo.typeInfo.types.partition {
            it.getGenericBase(IterableG5Type.INSTANCE) != null
        }
        val types: MutableSet<IG5Type> = otherTypes.toMutableSet()
        iterableTypes.asSequence()
            .map { it.getGenericBase(IterableG5Type.INSTANCE) }
            .requireNoNulls()
            .map { it.typeArgs.single() }
            .flatten()
            .toCollection(types)
        val mirrors: Set<TypeMirror> = resolveTypeMirrors(services, context, types, position)
        val mirrorSpecs = mirrors.mapNotNull { it.spec }
        return TypeOnly(
            iterableTypes.isNotEmpty(),
            TypeMirrorDomain.create(
                services.dataLayerServices().typeMirrorRegistry().typeMap,
                mirrors,
                mirrorSpecs
            ),
            parameterInfo.expressionText
        )
    }

    /**
     * Each type without a mirror is reported as an error at the expression and skipped. When
     * nothing resolves, including an empty input set, the registry's unknown mirror is returned,
     * so the result is never empty.
     */
    private fun resolveTypeMirrors(
        services: CompileTimeServices,
        context: DiagnosticsContext,
        types: Set<IG5Type>,
        position: TextPosition
    ): Set<TypeMirror> {
        val mirrors: MutableSet<TypeMirror> = mutableSetOf()
        val registry: ITypeMirrorRegistry = services.dataLayerServices().typeMirrorRegistry()
        for (type: IG5Type in types) {
            val mirror: TypeMirror? = registry.findTypeMirror(type)
            if (mirror == null) {
                context.addDiagnostic(
                    position.startIndex,
                    position.length,
                    IMessageList.getInstance().unsupported_type_in_query_language(
                        type.spec.qNames.inLang(services.langAlias()).fullName
                    ),
                    DiagnosticSeverity.ERROR
                )
                continue
            }
            mirrors.add(mirror)
        }
        if (mirrors.isEmpty()) {
            mirrors.add(registry.typeMap.unknown)
        }
        return mirrors
    }

    /**
     * Computes a value-based source's fields as the properties shared by every element type of the
     * iterable source. Each source type must be iterable. For each element type, permanent
     * properties whose types all have mirrors become candidates, and the candidate lists are
     * intersected by name. Any error returns EMPTY_SOURCE instead of a partial description.
     */
    private fun buildValueBasedSource(
        services: CompileTimeServices,
        context: DiagnosticsContext,
        fullMOProvider: Function<G5TypeSpec, ICompileTimeMetaObject>,
        typeInfo: ExpressionType,
        position: TextPosition
    ): ValueBasedSource {
        if (typeInfo.types.isEmpty()) {
            // A type of ERROR returns the empty source without adding a diagnostic; any other type
            // with an empty type set adds an error.
            if (typeInfo != ExpressionType.ERROR) {
                context.addDiagnostic(
                    position.startIndex,
                    position.length,
                    IMessageList.getInstance()
                        .unknown_type_can_not_be_used_as_value_based_source(),
                    DiagnosticSeverity.ERROR
                )
            }
            return EMPTY_SOURCE
        }
        var hasErrors = false
        val allTypes: MutableSet<IG5Type> = mutableSetOf()
        for (shouldBeIterableType: IG5Type in typeInfo.types) {
            val iterableBase: G5GenType? =
                shouldBeIterableType.getGenericBase(IterableG5Type.INSTANCE)
            if (iterableBase == null) {
                context.addDiagnostic(
                    position.startIndex,
                    position.length,
                    IMessageList.getInstance().value_based_sources_should_be_iterable_subclass(
                        IterableG5Type.INSTANCE.qNames.inLang(services.langAlias()).fullName,
                        shouldBeIterableType.spec.qNames.inLang(services.langAlias()).fullName
                    ),
                    DiagnosticSeverity.ERROR
                )
                hasErrors = true
                continue
            }
            val dataTypes: Set<IG5Type> =
                iterableBase.typeArgs.single()
            // An iterable whose type argument holds no types counts as an error but adds nothing
            // to allTypes.
            if (dataTypes.isEmpty()) {
                hasErrors = true
            }
            allTypes.addAll(dataTypes)
        }
        val propertyLists: MutableList<List<PropertyCandidate>> = mutableListOf()
        for (rootType: IG5Type in allTypes) {
            val metaObject: ICompileTimeMetaObject = fullMOProvider.apply(rootType.spec)
            val candidates = mutableListOf<PropertyCandidate>()
            for (property: ICompileTimeMetaProperty in metaObject.permanentMetaProperties) {
                var unsupported = false
                val propertyTypes: MutableSet<IG5Type> = mutableSetOf()
                for (typeRef: IG5TypeRef in property.types) {
                    // Type variables resolve through the root type's generic arguments, which the
                    // code requires to be a G5GenType. Parameterized types are not supported and
                    // only warned about, and a warning drops the property instead of failing the
                    // source.
                    val resolved: Set<IG5Type> = when (typeRef) {
                        is G5TypeVariable -> {
                            check(rootType is G5GenType) {
                                "Expected ${G5GenType::class.java} to get type argument ${typeRef.name} but got $rootType (${rootType.javaClass})"
                            }
                            rootType.resolve(typeRef)
                        }
                        is G5ParameterizedType -> {
                            unsupported = true
                            context.addDiagnostic(
                                position.startIndex,
                                position.length,
                                IMessageList.getInstance().unsupported_type_in_query_language(
                                    typeRef.spec.qNames.getFullName(services.langAlias())
                                ),
                                DiagnosticSeverity.WARNING
                            )
                            emptySet()
                        }
                        is IG5Type -> setOf(typeRef)
                        else -> throw IllegalStateException(
                            "Unknown ${IG5TypeRef::class.java} implementation ${typeRef.javaClass}"
                        )
                    }
                    propertyTypes.addAll(resolved)
                }
                for (type: IG5Type in propertyTypes) {
                    // Every resolved property type needs a type mirror; a single missing one drops
                    // the whole property with a warning.
                    if (services.dataLayerServices().typeMirrorRegistry().findTypeMirror(type) == null) {
                        unsupported = true
                        context.addDiagnostic(
                            position.startIndex,
                            position.length,
                            IMessageList.getInstance().unsupported_type_in_query_language(
                                type.spec.qNames.inLang(services.langAlias()).fullName
                            ),
                            DiagnosticSeverity.WARNING
                        )
                    }
                }
                if (unsupported) {
                    continue
                }
                candidates.add(PropertyCandidate(property.qNames, propertyTypes))
            }
            // An element type with no usable property is an error; the empty list is still added,
            // and since hasErrors is set the empty source is returned.
            if (candidates.isEmpty()) {
                context.addDiagnostic(
                    position.startIndex,
                    position.length,
                    IMessageList.getInstance().type_does_not_contain_supported_type_properties(
                        rootType.spec.qNames.inLang(services.langAlias()).fullName
                    ),
                    DiagnosticSeverity.ERROR
                )
                hasErrors = true
            }
            propertyLists.add(candidates)
        }
        if (hasErrors) {
            return EMPTY_SOURCE
        }
        // Reaching this point without errors means at least one element type was collected, so
        // reduce has input.
        check(propertyLists.isNotEmpty())
        // Intersecting property lists keeps only properties present on every element type, then
        // sorts them with PropertyNameComparator.
        val commonProperties: List<PropertyCandidate> = propertyLists
            .reduce { common, candidates -> intersectProperties(common, candidates) }
            .sortedWith(PropertyNameComparator())
        if (commonProperties.isEmpty()) {
            context.addDiagnostic(
                position.startIndex,
                position.length,
                IMessageList.getInstance().types_does_not_contain_common_properties_with_supported_types(
                    G5TypeSet.typeSet(allTypes).getSignature(services.langAlias())
                ),
                DiagnosticSeverity.ERROR
            )
            return EMPTY_SOURCE
        }
        return ValueBasedSource.createNotNullable(
            emptyList(),
            ValueBasedSourceDescription(
                commonProperties.map { fieldData: PropertyCandidate ->
                    val typeNames = fieldData.types.asSequence()
                        .map { it.spec }
                        .filterNotNull()
                        .map { it.qNames }
                        .toList()
                    // Field names come from the property's English and Russian names. An empty
                    // type set, for example after an intersection with no common types, gives an
                    // UNKNOWN domain.
                    ValueBasedSourceField(
                        ShortName.fromQName(fieldData.name.en()),
                        ShortName.fromQName(fieldData.name.ru()),
                        if (fieldData.types.isEmpty())
                            TypeDomain.UNKNOWN
                        else
                            TypeDomain.create(fieldData.types, typeNames)
                    )
                }
            )
        )
    }

    /**
     * Keeps properties of the first list whose name also appears in the second, with the types
     * both sides share, in the first list's order; an empty list on either side gives an empty
     * result. [A:{Int, Str}, B:{Int}] and [A:{Str}] give [A:{Str}].
     */
    private fun intersectProperties(
        list: List<PropertyCandidate>,
        other: List<PropertyCandidate>
    ): List<PropertyCandidate> {
        if (list.isNotEmpty() && other.isNotEmpty()) {
            return list.asSequence()
                .map { candidate -> other.firstOrNull { it.name == candidate.name }?.let { candidate to it } }
                .filterNotNull()
                .map { (left, right) -> PropertyCandidate(left.name, left.types.intersect(right.types)) }
                .toList()
        }
        return emptyList()
    }

    /**
     * Copies validator diagnostics into the context, mapping ERROR and WARNING kinds one to one
     * onto severities.
     */
    private fun reportDiagnostics(
        context: DiagnosticsContext,
        result: Result<*>
    ) {
        for (diagnostic in result.diagnostics) {
            val startIndex: Int = diagnostic.position.startIndex
            val length: Int = diagnostic.position.length
            val message: String = diagnostic.message
            val severity: DiagnosticSeverity = when (diagnostic.kind) {
                DiagnosticKind.ERROR ->
                    DiagnosticSeverity.ERROR
                DiagnosticKind.WARNING ->
                    DiagnosticSeverity.WARNING
            }
            context.addDiagnostic(startIndex, length, message, severity)
        }
    }

    /**
     * Registers a row structure whose fields carry names but no types, used when validation failed
     * or no batch exists. Names come from the first union part of the last plain select; with no
     * such select or no named fields, a single placeholder field is used. Both the layout and the
     * extended layout are written, and then the row type is registered.
     */
    private fun produceFakeResultStructureMd(
        services: CompileTimeServices,
        rowType: RowType,
        batch: Batch?
    ) {
        val builder: StructureLayoutExRtMetadataBuilder =
            StructureLayoutExRtMetadataBuilder.create()
                .setType(rowType)
        val selectStatement: SelectStatement? =
            batch
                ?.statements
                ?.lastOrNull { it is SelectStatement && !it.isTempTableCreation } as? SelectStatement
        if (selectStatement == null) {
            addPlaceholderField(builder)
        } else {
            selectStatement.generateFieldAliases(services.langAlias())
            // Names are gathered into a set, so duplicates collapse while the first occurrence
            // keeps its order.
            val names: Set<ShortName> = selectStatement.unionParts[0].selectList.asSequence()
                .filterIsInstance<ISelectViewField>()
                .map { it.name }
                .toSet()
            if (names.isEmpty()) {
                addPlaceholderField(builder)
            } else {
                for (name: ShortName in names) {
                    builder.addFieldsMd(
                        FieldExRtMetadataBuilder.create()
                            .setNames(QNames.inStd(Term.term(name.namePlain)))
                            .setTypes(G5TypeSet.emptyTypeSet())
                            .setHasInitialValue(false)
                            .setInitValue(null)
                            .setReadOnly(true)
                            .setOverride(false)
                            .build()
                    )
                }
            }
        }
        val metadata: IStructureLayoutExRtMetadata = builder
            .setCtorsMd(MetadataCollections.fromList(emptyList()))
            .build()
        // Both writers share one callback built on the services.
        val callback = RegisterCallback(services)
        MetadataWriter.writeStructureLayout(
            rowType.qNames,
            metadata,
            callback
        )
        MetadataWriter.writeStructureLayoutEx(
            rowType.qNames,
            metadata,
            callback
        )
        registerRowType(services, rowType)
    }

    /**
     * Registers a row type record at the path derived from its qualified names, holding the
     * qualified names, the own name and the visibility scope.
     */
    private fun registerRowType(
        services: CompileTimeServices,
        rowType: RowType
    ) {
        services.registerRtMetadata(
            QueryResultRowMdTypes.ROW_TYPE.pathOf(rowType.qNames),
            TypedQueryResultRowTypeRtMetadataBuilder.create()
                .setQNames(rowType.qNames)
                .setOwnName(rowType.ownName)
                .setScope(rowType.visibilityScope)
                .build()
        )
    }

    /**
     * On success the row fields take their names and type sets from the validated select view. On
     * error it falls back to the names-only structure built from the batch, so the row type is
     * registered either way.
     */
    private fun registerSelectResultStructure(
        services: CompileTimeServices,
        rowType: RowType,
        batch: Batch?,
        result: Result<IView>
    ) {
        if (result is Result.Success) {
            val view: IView? = result.result
            check(view is ISelectView) {
                "ISelectView expected but got $view (${view?.javaClass})"
            }
            val builder: StructureLayoutExRtMetadataBuilder =
                StructureLayoutExRtMetadataBuilder.create()
                    .setType(rowType)
            for (field: ISelectViewField in view.fields) {
                builder.addFieldsMd(
                    FieldExRtMetadataBuilder.create()
                        .setNames(field.qNames)
                        .setTypes(
                            G5TypeSet.typeSet(
                                field.typeDomain.typesSet
                            )
                        )
                        .setHasInitialValue(false)
                        .setInitValue(null)
                        .setReadOnly(true)
                        .setOverride(false)
                        .build()
                )
            }
            val metadata: IStructureLayoutExRtMetadata = builder
                .setCtorsMd(MetadataCollections.fromList(emptyList()))
                .build()
            val callback = RegisterCallback(services)
            MetadataWriter.writeStructureLayout(
                rowType.qNames, metadata,
                callback
            )
            MetadataWriter.writeStructureLayoutEx(
                rowType.qNames, metadata,
                callback
            )
            registerRowType(services, rowType)
        } else if (result is Result.Error) {
            produceFakeResultStructureMd(services, rowType, batch)
        }
    }

    /**
     * Registers metadata with one unknown field only for definitions that are neither
     * batch-internal nor duplicates; null actions, references and other definitions are ignored.
     */
    private fun registerTempTableMetadata(
        services: CompileTimeServices,
        scope: VisibilityScope,
        tableAction: QueryLiteralInfoAdapter.TempTableAction?
    ) {
        if (tableAction is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition &&
            !tableAction.isBatchInternal &&
            tableAction.duplicateKind == QueryLiteralInfoAdapter.TempTableDuplicateKind.NONE
        ) {
            val metadata: TempTableMetadata = createTempTableMetadata(tableAction, scope)
            services.registerRtMetadata(
                ViewMetadataTypes.TEMP_TABLE.idOf(tableAction.qualifiedNames).toPath(),
                ViewRtMetadataFactory.toRtMetadata(
                    metadata
                )
            )
        }
    }

    /**
     * The last argument is true only for REGULAR duplicates; the field list is always the single
     * unknown field.
     */
    private fun createTempTableMetadata(
        tableAction: QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition,
        scope: VisibilityScope
    ): TempTableMetadata =
        TempTableMetadata(
            Term.term(tableAction.ownName),
            LongNameUtil.fromQName(tableAction.qualifiedNames.en()),
            LongNameUtil.fromQName(tableAction.qualifiedNames.ru()),
            scope,
            listOf(UNKNOWN_FIELD),
            tableAction.duplicateKind == QueryLiteralInfoAdapter.TempTableDuplicateKind.REGULAR
        )

    /**
     * Only definitions that are not batch-internal are registered. On success the fields are taken
     * from the validated view, and any field that is not an expression, identity or table field
     * throws. TEMP_TABLE duplicates are skipped, while REGULAR ones are registered with the
     * duplicate flag set. On error the call goes to registerTempTableMetadata, which registers
     * only definitions without a duplicate.
     */
    private fun registerTempTableView(
        services: CompileTimeServices,
        scope: VisibilityScope,
        result: Result<IView>,
        tableAction: QueryLiteralInfoAdapter.TempTableAction?
    ) {
        if (tableAction !is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition) {
            return
        }
        if (result is Result.Success) {
            val view: IView? = result.result
            check(view is ITempTableView) {
                "ITempTableView expected but got $view (${view?.javaClass})"
            }
            if (!tableAction.isBatchInternal) {
                val fields: List<FieldMetadata> = view.fields.map { field ->
                    if (field is IExpressionField || field is IIdentityField || field is ITableField) {
                        FieldMetadata(
                            field.name,
                            field.nameRu,
                            field.typeDomain,
                            null
                        )
                    } else {
                        throw IllegalStateException(
                            "Unknown field implementation $field (${field.javaClass})"
                        )
                    }
                }
                if (tableAction.duplicateKind != QueryLiteralInfoAdapter.TempTableDuplicateKind.TEMP_TABLE) {
                    val metadata =
                        TempTableMetadata(
                            view.ownName,
                            view.name,
                            view.nameRu,
                            view.visibilityScope,
                            fields,
                            tableAction.duplicateKind != QueryLiteralInfoAdapter.TempTableDuplicateKind.NONE
                        )
                    services.registerRtMetadata(
                        ViewMetadataTypes.TEMP_TABLE
                            .idOf(view.qNames)
                            .toPath(),
                        ViewRtMetadataFactory.toRtMetadata(
                            metadata
                        )
                    )
                }
            }
        } else if (result is Result.Error) {
            registerTempTableMetadata(services, scope, tableAction)
        }
    }

    private fun qualifiedTypeNames(moduleName: ModuleName, ownName: String): QNames =
        produceTypeFullName(ownName, moduleName)

    /**
     * Adds a single read-only field named Field in English and Поле in Russian, with no types and
     * no initial value.
     */
    private fun addPlaceholderField(builder: StructureLayoutExRtMetadataBuilder) {
        builder.addFieldsMd(
            FieldExRtMetadataBuilder.create()
                .setNames(QNames.inStd(Term.term("Field", "Поле")))
                .setTypes(G5TypeSet.emptyTypeSet())
                .setHasInitialValue(false)
                .setInitValue(null)
                .setReadOnly(true)
                .setOverride(false)
                .build()
        )
    }

    /**
     * One embedded expression: name is the generated parameter name shared by equal expression
     * texts, and a non-null value means a compile-time constant that is inlined into the AST
     * instead of being passed as a parameter.
     */
    private class ParameterInfo(
        val name: String,
        val expressionText: String,
        val typeInfo: ExpressionType,
        val value: Any?
    )

    /**
     * A property usable as a value-based source field: its names and the set of types it may hold,
     * narrowed by intersectProperties across element types.
     */
    internal class PropertyCandidate(
        val name: QNames,
        val types: Set<IG5Type>
    )
}
