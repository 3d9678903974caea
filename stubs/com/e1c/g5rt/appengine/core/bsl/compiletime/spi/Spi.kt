// Stand-in for the module compiler's interface of compile-time extensions (such as query literals).
package com.e1c.g5rt.appengine.core.bsl.compiletime.spi

import com.e1c.g5rt.appengine.core.bsl.compiletime.api.CompileTimeServices
import com.e1c.g5rt.appengine.core.rtmetadata.api.EnvironmentKind
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5InnerTypeSpec
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.api.ICompileTimeMetaObject
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.compiler.ExpressionCompiler.DiagnosticsContext
import com.e1c.g5rt.xbsl.language.model.ModelNode
import java8.util.function.Function

interface CompileTimeExtension<T> {
    /** A type an extension produces for a literal, and where in the literal it is named. */
    class ExpressionBinderResult(
        val typeSpec: IG5InnerTypeSpec,
        val environment: EnvironmentKind,
        val offset: Int,
        val length: Int
    )

    /** The type of the literals this extension handles. */
    fun getDesignTimeQualifier(): IG5Type

    fun produceTypes(
        langAlias: LangAlias,
        moduleName: ModuleName,
        scope: VisibilityScope,
        content: String,
        node: ModelNode
    ): Collection<ExpressionBinderResult>

    fun getValueType(moduleName: ModuleName, content: String, node: ModelNode): IG5Type?

    fun validateAndCompileLiteral(
        content: String,
        node: ModelNode,
        currentNs: NamespaceTerm,
        nsContext: INamespaceContext,
        realServices: CompileTimeServices,
        fullMOProvider: Function<G5TypeSpec, ICompileTimeMetaObject>,
        realContext: DiagnosticsContext
    ): T
}
