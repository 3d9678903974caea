// Stand-in for the query language library: the base of its syntax tree.
package com.e1c.g5.treesql.ast

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.treesql.ast.statements.IStatement

interface IQueryNode {
    var parent: IQueryNode?
    var position: TextPosition?

    /** The child nodes in source order. */
    fun children(): List<IQueryNode>

    /** Puts [new] where the child [old] stands. */
    fun replaceChild(old: IQueryNode, new: IQueryNode)
}

/** A node whose children stand in [slots]; subclasses read them by index. */
abstract class QueryNode(children: List<IQueryNode?> = emptyList()) : IQueryNode {
    override var parent: IQueryNode? = null
    override var position: TextPosition? = null
    protected val slots: MutableList<IQueryNode?> = children.toMutableList()

    init {
        children.forEach { it?.parent = this }
    }

    override fun children(): List<IQueryNode> = slots.filterNotNull()

    override fun replaceChild(old: IQueryNode, new: IQueryNode) {
        val index = slots.indexOfFirst { it === old }
        check(index >= 0) { "$old is not a child of $this" }
        slots[index] = new
        new.parent = this
    }
}

class Batch(statements: List<IStatement>) : QueryNode(statements) {
    @Suppress("UNCHECKED_CAST")
    val statements: List<IStatement> get() = slots as List<IStatement>
}

/** A value of the tree that is no node, such as a name, with where it stands. */
class DataNode(val value: Any, val position: TextPosition?)

fun <T : IQueryNode> T.withPosition(position: TextPosition?): T {
    this.position = position
    return this
}
