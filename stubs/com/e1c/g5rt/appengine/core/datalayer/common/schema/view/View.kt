// Stand-in for the app engine's views made from view metadata, and metadata records of views.
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.TableField
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableMetadata
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.ViewMetadata
import com.e1c.g5rt.appengine.core.mdd.common.IValueFactory
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.Term

class TempTableView(
    override val ownName: Term,
    override val name: LongName,
    override val nameRu: LongName,
    override val visibilityScope: VisibilityScope,
    override val fields: List<IField>
) : ITempTableView {
    override val qNames: QNames get() = QNames.create(NamespaceTerm("", ""), name.fullName, nameRu.fullName)
}

object ViewFactory {
    @JvmStatic
    fun createView(indexes: Set<Any>, metadata: ViewMetadata, valueFactory: IValueFactory): IView {
        check(metadata is TempTableMetadata) { "Only temp table views are made here, not $metadata" }
        return TempTableView(
            metadata.ownName,
            metadata.name,
            metadata.nameRu,
            metadata.scope,
            metadata.fields.map { TableField(it.name, it.nameRu, it.typeDomain) }
        )
    }
}

/** The metadata record of a view. */
data class ViewRtMetadata(val metadata: ViewMetadata) : IRtMetadata {
    override fun toString(): String = metadata.toString()
}

object ViewRtMetadataFactory {
    @JvmStatic
    fun toRtMetadata(metadata: ViewMetadata): ViewRtMetadata = ViewRtMetadata(metadata)
}
