// Stand-in for the module compiler's services to compile-time extensions.
package com.e1c.g5rt.appengine.core.bsl.compiletime.api

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector
import com.e1c.g5rt.utils.common.LangAlias

interface DataLayerServices {
    /** The application's persistent tables. */
    fun viewProvider(): IViewProvider

    /** The temp tables whose metadata is registered. */
    fun tempTableViewProvider(): IViewProvider
    fun typeMirrorRegistry(): ITypeMirrorRegistry
    fun baseValueConverter(): Any?
}

interface CompileTimeServices {
    /** A map kept for the whole module under [key]. */
    fun getCache(key: String): Any
    fun queryLiteralMdReferenceDetector(): IQueryLiteralUnresolvableMdReferenceDetector
    fun langAlias(): LangAlias
    fun dataLayerServices(): DataLayerServices
    fun registerRtMetadata(path: RtMetadataPath, metadata: IRtMetadata)
}
