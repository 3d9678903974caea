// Stand-in for the query language library: checking a query literal's statement against its sources.
package com.e1c.g5.treesql

import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.ast.statements.IStatement
import com.e1c.g5.treesql.lang.parameters.ParameterContainer
import com.e1c.g5.treesql.parser.TreeSqlParserFactory
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek

fun Throwable.tryGetRawMessage(): String = message ?: toString()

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

    fun validate(statement: IStatement, container: ParameterContainer, callback: ParameterCallback): Result<IView> =
        throw UnsupportedOperationException("stand-in: not yet written")
}
