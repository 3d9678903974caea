package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

/**
 * Проверка типа для `getAdapter` при получении `methodsLiteralInfo` в `bindBlockWithLiteral`.
 *
 * Определяет, является ли полученный объект адаптером [QueryLiteralInfoAdapter].
 */
object BindBlockWithLiteralMethodsInfoAdapterFilter : (Any?) -> Boolean {
    /**
     * A null argument yields false, so it never matches an adapter.
     */
    override fun invoke(o: Any?): Boolean = o is QueryLiteralInfoAdapter
}
