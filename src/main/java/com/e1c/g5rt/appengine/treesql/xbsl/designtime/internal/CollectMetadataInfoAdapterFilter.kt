package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

/**
 * Проверка типа для `getAdapter` в `collectMetadata`.
 *
 * Определяет, является ли полученный объект адаптером [QueryLiteralInfoAdapter].
 */
object CollectMetadataInfoAdapterFilter : (Any?) -> Boolean {
    /**
     * Null yields false; subclasses of QueryLiteralInfoAdapter also pass this check.
     */
    override fun invoke(o: Any?): Boolean = o is QueryLiteralInfoAdapter
}
