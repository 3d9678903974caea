// Stand-in for the query language library: the parse result and the tree built from it.
package com.e1c.g5.treesql.internal.parser

import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias

object TreeSqlRules {
    /** The parse result of a batch: the text that parsed without error. */
    class BatchContext(val text: String)
}

class AstGenerator(
    private val registry: ITypeMirrorRegistry,
    private val namespaceContext: INamespaceContext,
    private val owner: QNames,
    private val lang: LangAlias,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean
) {
    /** A fresh, mutable tree of [context]; an unknown column type in CREATE TEMP TABLE throws. */
    fun visitBatch(context: TreeSqlRules.BatchContext): Batch =
        throw UnsupportedOperationException("stand-in: not yet written")
}
