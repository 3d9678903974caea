package com.e1c.g5rt.appengine.treesql.xbsl.designtime.util

import org.eclipse.emf.common.notify.Adapter
import org.eclipse.emf.ecore.EObject

/**
 * Из [EObject] произвести поиск адаптеров заданного тип [T], вернуть один получившийся или `null`.
 *
 * @return Адаптер или null.
 * @throws IllegalStateException Если найдено более одного адаптера.
 */
internal inline fun <reified T : Adapter> EObject.getAdapter(): T? {
    return eAdapters().asSequence()
        .filterIsInstance<T>()
        .also {
            // Two or more matches fail here, so singleOrNull returns null only when none exist.
            check(it.count() <= 1) { "Multiple ${T::class.java} adapters for $this" }
        }
        .singleOrNull()
}
