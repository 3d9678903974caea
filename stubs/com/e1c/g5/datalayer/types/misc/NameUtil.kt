// Stand-in for the data layer's name helpers: names made from qualified names and standard names.
package com.e1c.g5.datalayer.types.misc

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.utils.QName

object LongNameUtil {
    @JvmStatic
    fun fromQName(name: QName): LongName = LongName(name.fullName)
}

fun ShortName.Companion.fromQName(name: QName): ShortName = ShortName(name.fullName)
fun ShortName.Companion.stdEnName(name: String): ShortName = ShortName(name)
fun ShortName.Companion.stdRuName(name: String): ShortName = ShortName(name)
