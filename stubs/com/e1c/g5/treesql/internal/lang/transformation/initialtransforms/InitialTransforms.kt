// Stand-in for the query language library: naming the unnamed items of a select list.
package com.e1c.g5.treesql.internal.lang.transformation.initialtransforms

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.FieldExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5rt.utils.common.LangAlias

/** A field reference is named by its field name, any other item Field1, Field2, ... (Поле1, ... in Russian). */
fun SelectStatement.generateFieldAliases(lang: LangAlias) {
    for (part in unionParts) {
        var counter = 0
        for (item in part.selectList.filterIsInstance<ExpressionSelectListItem>()) {
            if (item.alias != null) {
                continue
            }
            val expression = item.expression
            item.alias = ShortName(
                if (expression is FieldExpression) expression.names.last()
                else "${if (lang == LangAlias.English) "Field" else "Поле"}${++counter}"
            )
        }
    }
}
