/*
 * Orders property candidates by English name alone, so candidates with different other names but
 * the same English name compare as equal.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

/**
 * Сравнивает кандидатов по их английскому имени.
 */
internal class PropertyNameComparator : Comparator<QueryLiteralBinder.PropertyCandidate> {
    /**
     * compareValues on two non-null strings uses String.compareTo: a case-sensitive comparison by
     * UTF-16 code, so "Code" sorts before "Qty" and every uppercase letter sorts before any
     * lowercase one.
     */
    override fun compare(o1: QueryLiteralBinder.PropertyCandidate, o2: QueryLiteralBinder.PropertyCandidate): Int {
        return compareValues(o1.name.enName(), o2.name.enName())
    }
}
