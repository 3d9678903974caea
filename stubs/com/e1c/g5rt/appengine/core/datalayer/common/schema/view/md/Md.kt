// Stand-in for the app engine's view metadata: temp tables, their indexes and their paths.
package com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.fields.FieldMetadata
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.Term

abstract class ViewMetadata(val name: LongName, val nameRu: LongName, val fields: List<FieldMetadata>)

class TempTableMetadata(
    val ownName: Term,
    name: LongName,
    nameRu: LongName,
    val scope: VisibilityScope,
    fields: List<FieldMetadata>,
    val isDuplicate: Boolean
) : ViewMetadata(name, nameRu, fields) {
    override fun toString(): String =
        "TempTable($name, ${fields.joinToString { "${it.name}: ${it.typeDomain}" }}${if (isDuplicate) ", duplicate" else ""})"
}

class ViewMetadataId(private val path: RtMetadataPath) {
    fun toPath(): RtMetadataPath = path
}

enum class ViewMetadataTypes {
    TEMP_TABLE;

    fun idOf(names: QNames): ViewMetadataId = ViewMetadataId(RtMetadataPath("TempTable").createChildPath(names.enName()))
}

class TempTablePaths private constructor(private val names: QNames) {
    fun path(): RtMetadataPath = ViewMetadataTypes.TEMP_TABLE.idOf(names).toPath()

    companion object {
        @JvmStatic
        fun forTable(names: QNames): TempTablePaths = TempTablePaths(names)
    }
}

object TempTableIndexPaths {
    @JvmStatic
    fun indexPath(name: QName): RtMetadataPath = RtMetadataPath("TempTableIndex").createChildPath(name.fullName)
}

data class TempTableIndexMetadata(val tableName: QNames) : IRtMetadata

class TempTableIndexMetadataBuilder private constructor() {
    private var tableName: QNames? = null

    fun setTableName(tableName: QNames) = apply { this.tableName = tableName }
    fun build(): TempTableIndexMetadata = TempTableIndexMetadata(checkNotNull(tableName))

    companion object {
        @JvmStatic
        fun create(): TempTableIndexMetadataBuilder = TempTableIndexMetadataBuilder()
    }
}
