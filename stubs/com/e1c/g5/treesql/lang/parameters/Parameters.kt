// Stand-in for the query language library: the parameters and host sources a query is given.
package com.e1c.g5.treesql.lang.parameters

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.treesql.customsource.ValueBasedSource

sealed class TreeSqlParameter {
    /** A parameter known by its type alone; [isCollection] when it holds several values. */
    class TypeOnly(val isCollection: Boolean, val domain: TypeMirrorDomain, val text: String) : TreeSqlParameter()
}

class ParameterContainer private constructor(
    val parameters: Map<ShortName, TreeSqlParameter>,
    val sources: Map<ShortName, ValueBasedSource>
) {
    val parameterNames: Set<ShortName> get() = parameters.keys
    val sourceNames: Set<ShortName> get() = sources.keys

    companion object {
        @JvmStatic
        fun create(parameters: Map<ShortName, TreeSqlParameter>, sources: Map<ShortName, ValueBasedSource>): ParameterContainer =
            ParameterContainer(parameters.toMap(), sources.toMap())
    }
}
