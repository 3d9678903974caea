// Stand-in for the module compiler's information about a module being compiled.
package com.e1c.g5rt.appengine.core.designtime.source.project

import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension.ExpressionBinderResult
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.ModelNode

class ModuleMetadata(val namespace: NamespaceTerm)

/** The module as compiled for one environment. */
class EnvironmentModule(private val name: ModuleName, private val methods: List<LanguageModelElement>) {
    fun methods(): List<LanguageModelElement> = methods
    fun moduleType(): ModuleName = name
}

class ModuleInfo(val target: Any, val metadata: ModuleMetadata, private val module: EnvironmentModule) {
    /** The types each literal produced, in source order. */
    val literalTypes: MutableMap<ModelNode, Collection<ExpressionBinderResult>> = LinkedHashMap()

    fun moduleFor(environment: IEnvironmentType): EnvironmentModule = module
}
