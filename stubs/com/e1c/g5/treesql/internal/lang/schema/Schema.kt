// Stand-in for the query language library: the view a SELECT produces.
package com.e1c.g5.treesql.internal.lang.schema

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.IView
import com.e1c.g5rt.types.utils.QNames

interface ISelectViewField {
    val name: ShortName
    val qNames: QNames
    val typeDomain: TypeDomain
}

interface ISelectView : IView {
    val fields: List<ISelectViewField>
}
