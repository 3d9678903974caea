/*
 * Predicate over indexed temp-table actions that accepts only definitions carrying the given
 * ownName; the index is ignored.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

private class OwnNameFilter(
    private val ownName: String
) : Function1<IndexedValue<QueryLiteralInfoAdapter.TempTableAction>, Boolean> {
    override fun invoke(p1: IndexedValue<QueryLiteralInfoAdapter.TempTableAction>): Boolean {
        val param = p1.value
        // Actions of any other kind return false without their name being compared.
        return param is QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition && param.ownName == ownName
    }
}
