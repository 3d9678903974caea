/*
 * Predicate that is true only for QueryLiteralInfoAdapter instances; null yields false.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

private val ValidateAndCompileAdapterCheck = { o: Any? -> o is QueryLiteralInfoAdapter }
