/*
 * Predicate that is true only for ExpressionSelectListItem instances; null yields false.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem

private val ExpressionSelectItemFilter = { o: Any? -> o is ExpressionSelectListItem }
