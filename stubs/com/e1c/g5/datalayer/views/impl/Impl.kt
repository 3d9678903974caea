// Stand-in for the data layer's view provider that asks several providers in turn.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IViewProvider

class CompoundViewProvider(private vararg val providers: IViewProvider) : IViewProvider {
    override fun findView(owner: OwnerContext?, name: LongName): List<INamedView> =
        providers.asSequence().map { it.findView(owner, name) }.firstOrNull { it.isNotEmpty() } ?: emptyList()
}
