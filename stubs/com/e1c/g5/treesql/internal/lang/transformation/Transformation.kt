// Stand-in for the query language library: temp table views added over a base provider.
package com.e1c.g5.treesql.internal.lang.transformation

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITempTableView
import com.e1c.g5.datalayer.views.IViewProvider

class DumbTempTablesViewProvider private constructor(
    private val base: IViewProvider,
    private val ignoreCase: Boolean
) : IViewProvider {
    private val added: MutableList<ITempTableView> = mutableListOf()

    sealed class ModifyViewsResult {
        object Success : ModifyViewsResult()
        class Error(val diagnostic: String) : ModifyViewsResult()
    }

    override fun findView(owner: OwnerContext?, name: LongName): List<INamedView> =
        added.filter { it.holds(name) }.ifEmpty { base.findView(owner, name) }

    fun addViewWithDiagnostic(view: ITempTableView): ModifyViewsResult {
        if (added.any { it.holds(view.name) }) {
            return ModifyViewsResult.Error("Temp table \"${view.name}\" already exists")
        }
        added.add(view)
        return ModifyViewsResult.Success
    }

    /** Drops the added view [name]; with [ignoreMissing] a name it does not hold is no error. */
    fun removeView(name: LongName, ignoreMissing: Boolean) {
        check(added.removeAll { it.holds(name) } || ignoreMissing) { "Temp table \"$name\" not found" }
    }

    private fun ITempTableView.holds(name: LongName): Boolean =
        this.name.fullName.equals(name.fullName, ignoreCase) || nameRu.fullName.equals(name.fullName, ignoreCase)

    companion object {
        @JvmStatic
        fun create(base: IViewProvider, ignoreCase: Boolean): DumbTempTablesViewProvider = DumbTempTablesViewProvider(base, ignoreCase)
    }
}
