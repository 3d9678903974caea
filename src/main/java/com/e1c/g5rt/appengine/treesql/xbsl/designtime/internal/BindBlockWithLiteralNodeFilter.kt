package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode

/**
 * Проверка типа для `filterIsInstance` в `bindBlockWithLiteral`.
 *
 * Определяет, является ли полученный объект узлом [QueryLiteralNode].
 */
object BindBlockWithLiteralNodeFilter : (Any?) -> Boolean {
    /**
     * A null argument yields false, so null elements are simply filtered out.
     */
    override fun invoke(o: Any?): Boolean = o is QueryLiteralNode
}
