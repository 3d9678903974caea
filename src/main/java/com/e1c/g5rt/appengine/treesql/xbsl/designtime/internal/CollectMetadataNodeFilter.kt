package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode

/**
 * Проверка типа для `filterIsInstance` в `collectMetadata`.
 *
 * Определяет, является ли полученный объект узлом [QueryLiteralNode].
 */
object CollectMetadataNodeFilter : (Any?) -> Boolean {
    /**
     * Null yields false; any element that is not a node is excluded.
     */
    override fun invoke(o: Any?): Boolean = o is QueryLiteralNode
}
