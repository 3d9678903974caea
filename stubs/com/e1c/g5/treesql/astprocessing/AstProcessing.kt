// Stand-in for the query language library: walking its syntax tree.
package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.IQueryNode

interface IQueryNodeIterator : Iterator<IQueryNode> {
    /** Puts [node] in the place of the node that [next] returned last; its children are not walked. */
    fun replace(node: IQueryNode)
}

/** Walks this node and all below it, depth first, parents before children. */
fun IQueryNode.nodeIterator(): IQueryNodeIterator = object : IQueryNodeIterator {
    private val stack = ArrayDeque(listOf(this@nodeIterator))
    private var current: IQueryNode? = null

    override fun hasNext(): Boolean = stack.isNotEmpty()

    override fun next(): IQueryNode {
        val node = stack.removeLast()
        stack.addAll(node.children().asReversed())
        current = node
        return node
    }

    override fun replace(node: IQueryNode) {
        val old = checkNotNull(current) { "next() was not called" }
        repeat(old.children().size) { stack.removeLast() }
        checkNotNull(old.parent) { "The root cannot be replaced" }.replaceChild(old, node)
        current = node
    }
}
