// Stand-in for the query language library: creating parsers.
package com.e1c.g5.treesql.parser

import com.e1c.g5.treesql.internal.parser.QueryReader
import com.e1c.g5.treesql.internal.parser.TreeSqlRules
import com.e1c.g5.treesql.parser.api.ITreeSqlParser
import com.e1c.g5.treesql.parser.api.NodeInfo
import com.e1c.g5.treesql.parser.api.ParsedNodeInfo
import com.e1c.g5rt.utils.common.LangAlias

object TreeSqlParserFactory {
    @JvmStatic
    fun createPromiscuous(lang: LangAlias, flag1: Boolean, flag2: Boolean): ITreeSqlParser = object : ITreeSqlParser {
        override fun parseBatch(text: String): ParsedNodeInfo =
            ParsedNodeInfo(NodeInfo(QueryReader(text).batch()), TreeSqlRules.BatchContext(text))
    }
}
