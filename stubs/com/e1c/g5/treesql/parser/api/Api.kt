// Stand-in for the query language library: the parser's interface.
package com.e1c.g5.treesql.parser.api

import com.e1c.g5.treesql.ast.Batch

class NodeInfo(val node: Batch)

class ParsedNodeInfo(val nodeInfo: NodeInfo, val parsedModel: Any)

interface ITreeSqlParser {
    /** Parses a batch; a syntax error throws TreeSqlException with its position. */
    fun parseBatch(text: String): ParsedNodeInfo
}
