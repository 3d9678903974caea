// Stand-in for the app engine's immutable metadata collections.
package com.e1c.g5rt.appengine.core.mdd.model.collections

import java.util.Collections

object MetadataCollections {
    @JvmStatic
    fun <K, V> copyOf(map: Map<K, V>): Map<K, V> = Collections.unmodifiableMap(LinkedHashMap(map))

    @JvmStatic
    fun <T> copyOf(list: List<T>): List<T> = Collections.unmodifiableList(ArrayList(list))

    @JvmStatic
    fun <T> fromList(list: List<T>): List<T> = copyOf(list)
}
