package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

/**
 * Проверка типа для `getAdapter` при получении `literalsByMethod` в `collectMetadata`.
 *
 * Определяет, является ли полученный объект адаптером [QueryLiteralInfoAdapter].
 */
object LiteralsByMethodInfoAdapterFilter : (Any?) -> Boolean {
    /**
     * Subclass instances also pass; null and other types return false.
     */
    override fun invoke(o: Any?): Boolean = o is QueryLiteralInfoAdapter
}
