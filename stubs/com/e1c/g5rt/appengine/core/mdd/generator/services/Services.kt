// Stand-in for the app engine's services to metadata generators.
package com.e1c.g5rt.appengine.core.mdd.generator.services

import com.e1c.g5rt.appengine.core.mdd.common.AppInfo
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.compiler.Diagnostic

interface GeneratorServices {
    interface RtMetadataCollector {
        fun addMetadata(path: RtMetadataPath, metadata: IRtMetadata)

        /** Marks [path] as lazy: its metadata is written when it is first looked up. */
        fun registerPath(path: RtMetadataPath)
    }

    fun metadataCollector(): RtMetadataCollector
    fun langAlias(): LangAlias
    fun appInfo(): AppInfo
}

interface ModuleGeneratorServices : GeneratorServices {
    interface ModuleDiagnostics {
        fun addError(target: Any, diagnostic: Diagnostic, environment: IEnvironmentType)
        fun addWarning(target: Any, diagnostic: Diagnostic, environment: IEnvironmentType)
    }

    fun diagnostics(): ModuleDiagnostics
}
