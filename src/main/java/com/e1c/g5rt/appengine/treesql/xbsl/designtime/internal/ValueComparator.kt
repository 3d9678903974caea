package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

/**
 * Сравнивает кандидатов по их английскому имени.
 */
class ValueComparator<T> : Comparator<Any> {
    /**
     * Both arguments must be PropertyCandidate; null values sort before non-null ones.
     */
    override fun compare(o: Any?, o1: Any?): Int {
        o as QueryLiteralBinder.PropertyCandidate
        o1 as QueryLiteralBinder.PropertyCandidate
        return compareValues(o.name.enName() as Comparable<T>?, o1.name.enName() as Comparable<T>?)
    }
}
