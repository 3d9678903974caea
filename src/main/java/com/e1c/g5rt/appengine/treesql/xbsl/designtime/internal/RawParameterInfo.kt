package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5rt.xbsl.language.model.ExpressionType

/**
 * Встроенное выражение литерала, как его видит компилятор: текст, тип и значение константы.
 */
internal class RawParameterInfo(
    val expressionText: String,
    val typeInfo: ExpressionType,
    val value: Any?
)
