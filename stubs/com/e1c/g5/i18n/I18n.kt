// Stand-in for the localization library: an interface of messages whose texts are given in Russian.
package com.e1c.g5.i18n

import java.lang.reflect.Proxy
import java.text.MessageFormat

@Target(AnnotationTarget.CLASS)
annotation class Localizable

@Target(AnnotationTarget.FUNCTION)
annotation class RuString(val value: String)

object LocalizableFactory {
    /** Each method of [type] formats its own [RuString] text with its arguments. */
    @JvmStatic
    fun create(type: Class<*>): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val text = method.getAnnotation(RuString::class.java)?.value
                ?: throw UnsupportedOperationException("No text for ${method.name}")
            MessageFormat.format(text, *(args ?: emptyArray()))
        }
}
