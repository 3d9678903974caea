/*
 * Holds the runtime metadata that a query literal leaves behind: the literal's value (original and
 * work text, module, scope, row type, parameters), each parameter's info, and the row type of a
 * query result. Each kind has an interface or data class and a builder. A builder is made only
 * through create(), its setters chain through apply, and build() copies the fields collected so
 * far into a new immutable data class. build() throws IllegalStateException through checkNotNull
 * when a required field was never set, while row type, work text and parameters may stay null.
 * QueryResultRowMdTypes gives the metadata path under which row types are filed.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.common

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.RowType
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.Term

/**
 * Метаданные значения литерала запроса: исходный и рабочий текст, параметры, тип строки.
 */
interface IQueryLiteralValueRtMetadata : IRtMetadata {
    val originalText: String
    val moduleName: QNames
    val visibilityScope: VisibilityScope
    /**
     * Nullable together with workText and parameters, so a value can be built from only the three
     * fields that build() checks.
     */
    val rowType: RowType?
    val workText: String?
    val parameters: List<IParameterInfoRtMetadata>?

    /**
     * Параметр рабочего текста; имя null у константы, source у источника на основе коллекции.
     */
    interface IParameterInfoRtMetadata {
        val name: ShortName?
        val isSource: Boolean
    }
}

/**
 * Equality and hashCode cover all six fields, but the overridden toString prints only the work
 * text and parameters.
 */
data class QueryLiteralValueRtMetadata(
    override val originalText: String,
    override val moduleName: QNames,
    override val visibilityScope: VisibilityScope,
    override val rowType: RowType?,
    override val workText: String?,
    override val parameters: List<IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata>?
) : IQueryLiteralValueRtMetadata {
    /**
     * For example, a literal whose work text is "SELECT * FROM &P0" with one source parameter P0
     * prints "work text: SELECT * FROM &P0; parameters: P0 (source)". A null list prints "none",
     * but an empty list prints nothing after "parameters: ", because joinToString of no items is
     * the empty string.
     */
    override fun toString(): String =
        "work text: ${workText ?: "none"}; parameters: ${parameters?.joinToString() ?: "none"}"
}

/**
 * The private constructor leaves the companion create() as the only way to get an instance. Every
 * setter returns the same builder, so calls chain and a builder can be changed and built again.
 */
class QueryLiteralValueRtMetadataBuilder private constructor() {
    /**
     * All fields start null. build() requires only the first three, so leaving out the others is
     * not an error.
     */
    private var originalText: String? = null
    private var moduleName: QNames? = null
    private var visibilityScope: VisibilityScope? = null
    private var rowType: RowType? = null
    private var workText: String? = null
    private var parameters: List<IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata>? = null

    fun setOriginalText(originalText: String) = apply { this.originalText = originalText }
    fun setModuleName(moduleName: QNames) = apply { this.moduleName = moduleName }
    fun setVisibilityScope(visibilityScope: VisibilityScope) = apply { this.visibilityScope = visibilityScope }
    fun setRowType(rowType: RowType?) = apply { this.rowType = rowType }
    fun setWorkText(workText: String?) = apply { this.workText = workText }
    /**
     * Unlike the other optional setters, this one takes a non-null list. The only way to get null
     * parameters is never to call it.
     */
    fun setParameters(parameters: List<IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata>) =
        apply { this.parameters = parameters }

    /**
     * checkNotNull runs in argument order, so the first missing field (originalText, then
     * moduleName, then visibilityScope) stops the build. Its IllegalStateException does not name
     * the field.
     */
    fun build(): IQueryLiteralValueRtMetadata =
        QueryLiteralValueRtMetadata(
            checkNotNull(originalText),
            checkNotNull(moduleName),
            checkNotNull(visibilityScope),
            rowType,
            workText,
            parameters
        )

    /**
     * toString writes "constant" for a null name and adds " (source)" when isSource is set. For
     * example, name P0 with isSource gives "P0 (source)", and a nameless non-source entry gives
     * "constant".
     */
    data class ParameterInfoRtMetadata(
        override val name: ShortName?,
        override val isSource: Boolean
    ) : IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata {
        override fun toString(): String = "${name ?: "constant"}${if (isSource) " (source)" else ""}"
    }

    /**
     * With no setter called, build() gives a nameless, non-source parameter, which prints as
     * "constant".
     */
    class ParameterInfoRtMetadataBuilder private constructor() {
        private var name: ShortName? = null
        private var isSource: Boolean = false

        fun setName(name: ShortName?) = apply { this.name = name }
        fun setSource(isSource: Boolean) = apply { this.isSource = isSource }
        fun build(): IQueryLiteralValueRtMetadata.IParameterInfoRtMetadata = ParameterInfoRtMetadata(name, isSource)

        companion object {
            @JvmStatic
            fun create(): ParameterInfoRtMetadataBuilder = ParameterInfoRtMetadataBuilder()
        }
    }

    companion object {
        @JvmStatic
        fun create(): QueryLiteralValueRtMetadataBuilder = QueryLiteralValueRtMetadataBuilder()
    }
}

/**
 * Метаданные типа строки результата запроса.
 */
data class TypedQueryResultRowTypeRtMetadata(
    val qNames: QNames,
    val ownName: Term,
    val scope: VisibilityScope
) : IRtMetadata

/**
 * Unlike the literal-value builder, every field here is required.
 */
class TypedQueryResultRowTypeRtMetadataBuilder private constructor() {
    private var qNames: QNames? = null
    private var ownName: Term? = null
    private var scope: VisibilityScope? = null

    fun setQNames(qNames: QNames) = apply { this.qNames = qNames }
    fun setOwnName(ownName: Term) = apply { this.ownName = ownName }
    fun setScope(scope: VisibilityScope) = apply { this.scope = scope }
    /**
     * Throws IllegalStateException if qNames, ownName or scope was never set.
     */
    fun build(): TypedQueryResultRowTypeRtMetadata =
        TypedQueryResultRowTypeRtMetadata(checkNotNull(qNames), checkNotNull(ownName), checkNotNull(scope))

    companion object {
        @JvmStatic
        fun create(): TypedQueryResultRowTypeRtMetadataBuilder = TypedQueryResultRowTypeRtMetadataBuilder()
    }
}

/**
 * Виды метаданных литералов запросов и их пути.
 */
enum class QueryResultRowMdTypes {
    ROW_TYPE;

    /**
     * Nests the English name of the qualified names under the fixed root "QueryResultRow". For a
     * row named Sales.QueryResultRow$3$1, reports show the path as
     * QueryResultRow/Sales.QueryResultRow$3$1.
     */
    fun pathOf(qNames: QNames): RtMetadataPath = RtMetadataPath("QueryResultRow").createChildPath(qNames.enName())
}
