/*
 * Predicate that is true only for TypesAdapter instances; null yields false.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

private val ProduceTypesAdapterCheck = { o: Any? -> o is TypesAdapter }
