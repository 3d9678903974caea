// Stand-in for the query language library: sources of FROM whose rows come from a host collection.
package com.e1c.g5.treesql.customsource

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.TypeDomain

class ValueBasedSourceField(val name: ShortName, val nameRu: ShortName, val typeDomain: TypeDomain)

class ValueBasedSourceDescription(val fields: List<ValueBasedSourceField>)

class ValueBasedSource private constructor(val values: List<Any?>, val description: ValueBasedSourceDescription) {
    companion object {
        @JvmStatic
        fun createNotNullable(values: List<Any?>, description: ValueBasedSourceDescription): ValueBasedSource =
            ValueBasedSource(values, description)
    }
}
