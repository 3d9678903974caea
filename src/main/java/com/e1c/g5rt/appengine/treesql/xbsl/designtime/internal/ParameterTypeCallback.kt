/*
 * Adapts the query validator's parameter callback to compiler diagnostics, so type mismatches of
 * parameters reach the same context as other literal errors.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.QueryLiteralValidator
import com.e1c.g5rt.xbsl.compiler.CompilerDiagnostics.DiagnosticSeverity
import com.e1c.g5rt.xbsl.compiler.ExpressionCompiler.DiagnosticsContext

/**
 * Сообщает о параметре, тип которого не подходит к месту использования.
 */
internal class ParameterTypeCallback(private val context: DiagnosticsContext) : QueryLiteralValidator.ParameterCallback {

    /**
     * Every call becomes an ERROR. The position's start index and length are passed on as they
     * are, without conversion to an end offset.
     */
    override fun incompatibleParameter(position: TextPosition, message: String) {
        context.addDiagnostic(position.startIndex, position.length, message, DiagnosticSeverity.ERROR)
    }
}
