/*
 * Passes every compile-time service through to the real services except the query literal
 * reference detector, which always returns the detector given to the constructor.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.appengine.core.bsl.compiletime.api.CompileTimeServices
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector

/**
 * Сервисы периода компиляции с заданным детектором ссылок литерала.
 */
internal class ServicesWrapper(
    realServices: CompileTimeServices,
    private val detector: IQueryLiteralUnresolvableMdReferenceDetector
) : CompileTimeServices by realServices {

    override fun queryLiteralMdReferenceDetector(): IQueryLiteralUnresolvableMdReferenceDetector = detector
}
