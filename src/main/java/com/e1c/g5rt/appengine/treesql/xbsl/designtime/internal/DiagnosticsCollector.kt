/*
 * Wraps a compiler diagnostics context. Every call is delegated to it unchanged except
 * addDiagnostic, which also records each diagnostic in a caller-owned list so that it can be
 * played back later.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.xbsl.compiler.CompilerDiagnostics.DiagnosticSeverity
import com.e1c.g5rt.xbsl.compiler.ExpressionCompiler.DiagnosticsContext

/**
 * Передаёт диагностики литерала в реальный контекст и запоминает их для повтора из кэша.
 */
internal class DiagnosticsCollector(
    private val realContext: DiagnosticsContext,
    private val diagnostics: MutableList<LiteralValueResult.Diagnostic>
) : DiagnosticsContext by realContext {

    /**
     * Stores start and end offsets rather than start and length: start 17 with length 3 is saved
     * as 17 to 20. The diagnostic is recorded before it is forwarded, so it stays in the list even
     * if the real context throws.
     */
    override fun addDiagnostic(startIndex: Int, length: Int, message: String, severity: DiagnosticSeverity) {
        diagnostics.add(LiteralValueResult.Diagnostic(startIndex, startIndex + length, message, severity))
        realContext.addDiagnostic(startIndex, length, message, severity)
    }
}
