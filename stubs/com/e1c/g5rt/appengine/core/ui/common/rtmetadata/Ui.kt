// Stand-in for the app engine's client-side structural type info.
package com.e1c.g5rt.appengine.core.ui.common.rtmetadata

import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.utils.QName

interface IClientStructuralTypeInfo : IRtMetadata {
    val structuralType: IG5StructuralType

    companion object {
        @JvmStatic
        fun structurePathPath(name: QName): RtMetadataPath = RtMetadataPath("ClientStructure").createChildPath(name.fullName)
    }
}

data class ClientStructuralTypeInfo(override val structuralType: IG5StructuralType) : IClientStructuralTypeInfo

class ClientStructuralTypeInfoBuilder private constructor() {
    private var structuralType: IG5StructuralType? = null

    fun setStructuralType(type: IG5StructuralType) = apply { structuralType = type }
    fun build(): IClientStructuralTypeInfo = ClientStructuralTypeInfo(checkNotNull(structuralType))

    companion object {
        @JvmStatic
        fun create(): ClientStructuralTypeInfoBuilder = ClientStructuralTypeInfoBuilder()
    }
}
