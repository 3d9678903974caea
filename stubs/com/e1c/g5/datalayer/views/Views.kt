// Stand-in for the data layer's views: tables and temp tables as the query language sees them.
package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.Term

interface IView

interface IField {
    val name: ShortName
    val nameRu: ShortName
    val typeDomain: TypeDomain
}

interface ITableField : IField
interface IExpressionField : IField
interface IIdentityField : IField

/** A column of a table or temp table. */
class TableField(override val name: ShortName, override val nameRu: ShortName, override val typeDomain: TypeDomain) :
    ITableField

/** A view with a name in both languages, such as a table. */
interface INamedView : IView {
    val name: LongName
    val nameRu: LongName
    val fields: List<IField>
}

interface ITempTableView : INamedView {
    val ownName: Term
    val qNames: QNames
    val visibilityScope: VisibilityScope
}

interface IViewProvider {
    /** The views named [name] in either language; [owner] is the asking query's module, if any. */
    fun findView(owner: OwnerContext?, name: LongName): List<INamedView>
}
