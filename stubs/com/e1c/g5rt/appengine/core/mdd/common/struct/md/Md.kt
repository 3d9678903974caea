// Stand-in for the app engine's metadata of structure layouts and their fields.
package com.e1c.g5rt.appengine.core.mdd.common.struct.md

import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.types.G5TypeSet
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.utils.QNames

data class FieldExRtMetadata(
    val names: QNames,
    val types: G5TypeSet,
    val hasInitialValue: Boolean,
    val initValue: Any?,
    val readOnly: Boolean,
    val override: Boolean
) : IRtMetadata

class FieldExRtMetadataBuilder private constructor() {
    private var names: QNames? = null
    private var types: G5TypeSet = G5TypeSet.emptyTypeSet()
    private var hasInitialValue = false
    private var initValue: Any? = null
    private var readOnly = false
    private var override = false

    fun setNames(names: QNames) = apply { this.names = names }
    fun setTypes(types: G5TypeSet) = apply { this.types = types }
    fun setHasInitialValue(value: Boolean) = apply { hasInitialValue = value }
    fun setInitValue(value: Any?) = apply { initValue = value }
    fun setReadOnly(value: Boolean) = apply { readOnly = value }
    fun setOverride(value: Boolean) = apply { override = value }
    fun build(): FieldExRtMetadata =
        FieldExRtMetadata(checkNotNull(names), types, hasInitialValue, initValue, readOnly, override)

    companion object {
        @JvmStatic
        fun create(): FieldExRtMetadataBuilder = FieldExRtMetadataBuilder()
    }
}

interface IStructureLayoutRtMetadata : IRtMetadata {
    val type: IG5StructuralType
    val fields: List<FieldExRtMetadata>
}

interface IStructureLayoutExRtMetadata : IStructureLayoutRtMetadata {
    val ctors: List<Any>
}

data class StructureLayoutExRtMetadata(
    override val type: IG5StructuralType,
    override val fields: List<FieldExRtMetadata>,
    override val ctors: List<Any>
) : IStructureLayoutExRtMetadata {
    override fun toString(): String = "Structure $type(${fields.joinToString { "${it.names}: ${it.types}" }})"
}

class StructureLayoutExRtMetadataBuilder private constructor() {
    private var type: IG5StructuralType? = null
    private val fields: MutableList<FieldExRtMetadata> = mutableListOf()
    private var ctors: List<Any> = emptyList()

    fun setType(type: IG5StructuralType) = apply { this.type = type }
    fun addFieldsMd(field: FieldExRtMetadata) = apply { fields.add(field) }
    fun setCtorsMd(ctors: List<Any>) = apply { this.ctors = ctors }
    fun build(): IStructureLayoutExRtMetadata = StructureLayoutExRtMetadata(checkNotNull(type), fields.toList(), ctors)

    companion object {
        @JvmStatic
        fun create(): StructureLayoutExRtMetadataBuilder = StructureLayoutExRtMetadataBuilder()
    }
}
