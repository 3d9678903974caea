// Stand-in for the module compiler's API: module names and compile-time meta objects.
package com.e1c.g5rt.xbsl.api

import com.e1c.g5rt.types.IG5TypeRef
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.Term

class ModuleName(val name: Term, private val qNames: QNames) {
    fun tryGetQNames(): QNames = qNames
    override fun toString(): String = qNames.toString()
}

interface ICompileTimeMetaProperty {
    val qNames: QNames
    val types: List<IG5TypeRef>
}

/** What the compiler knows of a type: here, its properties. */
interface ICompileTimeMetaObject {
    val permanentMetaProperties: List<ICompileTimeMetaProperty>
}
