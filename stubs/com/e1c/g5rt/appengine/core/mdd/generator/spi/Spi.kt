// Stand-in for the app engine's interfaces of metadata generator extensions.
package com.e1c.g5rt.appengine.core.mdd.generator.spi

import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleInfo
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataOwner
import com.e1c.g5rt.appengine.core.mdd.generator.services.GeneratorServices
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.xbsl.compiler.ModuleBinder

/** An extension of the metadata generator that the host is given. */
interface MddGeneratorExtension

interface MethodBinding {
    interface RtMetadataProvider {
        fun <T> getRtMetadata(path: RtMetadataPath, type: Class<T>): T
    }

    interface Services {
        fun rtMetadataProvider(): RtMetadataProvider
        fun createBinder(info: ModuleInfo, environment: IEnvironmentType): ModuleBinder
        fun unresolvableMdReferenceDetector(): IQueryLiteralUnresolvableMdReferenceDetector
    }
}

/** Produces a module's metadata, and binds the method that a lazy path belongs to. */
interface ModuleRtMetadataProducerPart : MddGeneratorExtension {
    fun produceMetadata(owner: MetadataOwner, info: ModuleInfo, services: GeneratorServices)

    fun bindMethodLiterals(
        path: RtMetadataPath,
        owner: MetadataOwner,
        info: ModuleInfo,
        namespaceContext: INamespaceContext,
        services: MethodBinding.Services
    )
}
