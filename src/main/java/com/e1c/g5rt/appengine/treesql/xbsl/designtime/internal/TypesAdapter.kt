package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension.ExpressionBinderResult
import org.eclipse.emf.common.notify.impl.AdapterImpl

/**
 * [Адаптер][Adapter] для хранения связанных типов с узлом-литералом.
 */
internal class TypesAdapter(
    /**
     * Связанные с узлом типы.
     */
    val types: Collection<ExpressionBinderResult>
) : AdapterImpl()
