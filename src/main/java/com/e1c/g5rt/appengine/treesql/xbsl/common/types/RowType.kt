/*
 * Declares the row type of a query result. The type serves as its own spec and carries the owner's
 * qualified names, its own name and a visibility scope.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.common.types

import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5InnerTypeSpec
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.Term

/**
 * Тип строки результата запроса, объявленный в модуле литерала; сам себе спецификация.
 */
class RowType(
    qNames: QNames,
    val ownName: Term,
    val visibilityScope: VisibilityScope
) : G5TypeSpec(qNames), IG5InnerTypeSpec, IG5StructuralType {
    /**
     * Returns the instance itself, so anything asking this type for its spec receives the RowType,
     * with its own name and scope.
     */
    override val spec: G5TypeSpec
        get() = this
}
