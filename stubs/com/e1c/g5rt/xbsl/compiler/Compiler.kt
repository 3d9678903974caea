// Stand-in for the module compiler's diagnostics, binder and helpers for query literals and type names.
package com.e1c.g5rt.xbsl.compiler

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.language.model.ExpressionType
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.ModelElement
import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode

object CompilerDiagnostics {
    enum class DiagnosticSeverity { ERROR, WARNING }
}

enum class DiagnosticCategory { DEFAULT }

/** A diagnostic at [startIndex] and [length] inside [element]'s text. */
data class Diagnostic(
    val element: ModelElement,
    val startIndex: Int,
    val length: Int,
    val message: String,
    val severity: Severity,
    val category: DiagnosticCategory
) {
    enum class Severity { ERROR, WARNING, INFO }
}

object Diagnostics {
    @JvmStatic
    fun create(
        element: ModelElement,
        startIndex: Int,
        length: Int,
        message: String,
        severity: Diagnostic.Severity,
        category: DiagnosticCategory
    ): Diagnostic = Diagnostic(element, startIndex, length, message, severity, category)
}

object ExpressionCompiler {
    /** Where a literal's diagnostics go, and what the compiler knows of its embedded expressions. */
    interface DiagnosticsContext {
        fun addDiagnostic(startIndex: Int, length: Int, message: String, severity: CompilerDiagnostics.DiagnosticSeverity)
        fun getExpressionCount(): Int
        fun getExpressionText(index: Int): String
        fun getExpressionType(index: Int): ExpressionType
        fun getExpressionValue(index: Int): Any?
    }
}

/** Binds (compiles) a module's methods. */
interface ModuleBinder {
    fun bindMethod(method: LanguageModelElement)
}

object QueryLiteralUtils {
    @JvmStatic
    fun getParameterCount(node: QueryLiteralNode): Int = node.expressions.size

    /** Where the [index]-th embedded expression, `%` included, stands in the literal's text. */
    @JvmStatic
    fun getExpressionStartAndLength(node: QueryLiteralNode, index: Int): TextPosition = node.expressions[index].position
}

object TypeNameUtils {
    /** The names of the type [ownName] declared in the module [moduleName]. */
    @JvmStatic
    fun produceTypeFullName(ownName: String, moduleName: ModuleName): QNames {
        val module = moduleName.tryGetQNames()
        return QNames.create(module.namespace, "${module.enName()}.$ownName", "${module.ruName()}.$ownName")
    }
}
