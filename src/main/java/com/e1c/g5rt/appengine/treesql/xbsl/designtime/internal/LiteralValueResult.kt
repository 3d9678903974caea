/*
 * Holds a query literal's runtime metadata together with the diagnostics produced for it, each
 * carrying a start, end, message and severity.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.appengine.treesql.xbsl.common.IQueryLiteralValueRtMetadata
import com.e1c.g5rt.xbsl.compiler.CompilerDiagnostics.DiagnosticSeverity

internal class LiteralValueResult(
    val value: IQueryLiteralValueRtMetadata,
    val diagnostics: List<Diagnostic>,
) {
    class Diagnostic(val start: Int, val end: Int, val message: String, val kind: DiagnosticSeverity)
}
