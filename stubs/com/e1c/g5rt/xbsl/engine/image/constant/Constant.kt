// Stand-in for the module compiler's value of a list constant.
package com.e1c.g5rt.xbsl.engine.image.constant

data class ConstantIterable(val values: List<Any?>)
