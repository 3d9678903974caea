// Stand-in for the query language library: statements of its syntax tree.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.treesql.ast.DataNode
import com.e1c.g5.treesql.ast.IQueryNode
import com.e1c.g5.treesql.ast.QueryNode
import com.e1c.g5.treesql.ast.expressions.ExpressionBase
import com.e1c.g5.treesql.internal.lang.schema.ISelectViewField
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.Term

interface IStatement : IQueryNode
interface IDmlStatement : IStatement
interface ITempTableDdlStatement : IStatement

/** The name after INTO: a result structure, or a temp table with INTO TEMP. */
sealed class QueryExternalName(val name: LongName) {
    class Structure(name: LongName) : QueryExternalName(name)
    class TempTable(name: LongName) : QueryExternalName(name)
}

abstract class SelectListItem : QueryNode {
    constructor(children: List<IQueryNode?>) : super(children)
}

class AllFieldsSelectListItem : SelectListItem(emptyList())

class ExpressionSelectListItem(expression: ExpressionBase, var alias: ShortName?) :
    SelectListItem(listOf(expression)), ISelectViewField {
    val expression: ExpressionBase get() = slots[0] as ExpressionBase
    override val name: ShortName get() = checkNotNull(alias) { "No alias for $this" }
    override val qNames: QNames get() = QNames.inStd(Term.term(name.namePlain))
    override var typeDomain: TypeDomain = TypeDomain.UNKNOWN
}

/** A source of FROM: a table, or with [isValueBased] a placeholder for a host collection. */
class NamedFromListItem(var name: LongName, val alias: ShortName?, val isValueBased: Boolean) : QueryNode()

class UnionPart(
    selectList: List<SelectListItem>,
    val externalName: DataNode?,
    from: List<NamedFromListItem>,
    where: ExpressionBase?
) : QueryNode(selectList + from + listOf(where)) {
    private val selectCount = selectList.size
    private val fromCount = from.size

    @Suppress("UNCHECKED_CAST")
    val selectList: List<SelectListItem> get() = slots.subList(0, selectCount) as List<SelectListItem>

    @Suppress("UNCHECKED_CAST")
    val from: List<NamedFromListItem> get() = slots.subList(selectCount, selectCount + fromCount) as List<NamedFromListItem>
    val where: ExpressionBase? get() = slots.last() as ExpressionBase?
}

class SelectStatement(unionParts: List<UnionPart>) : QueryNode(unionParts), IStatement {
    @Suppress("UNCHECKED_CAST")
    val unionParts: List<UnionPart> get() = slots as List<UnionPart>
    val isTempTableCreation: Boolean get() = unionParts[0].externalName?.value is QueryExternalName.TempTable
}

/** A column of CREATE TEMP TABLE; [type] is the host type of its [typeName], set by AstGenerator. */
class ColumnDefinition(val name: ShortName, val typeName: String, val typePosition: TextPosition?) {
    var type: IG5Type? = null
}

class CreateTempTableStatement(val tempTableName: DataNode, val columns: List<ColumnDefinition>) :
    QueryNode(), ITempTableDdlStatement

class DropStatement(val tempTableName: DataNode) : QueryNode(), ITempTableDdlStatement

class DeleteStatement(val tableName: DataNode, where: ExpressionBase?) : QueryNode(listOf(where)), IDmlStatement {
    val where: ExpressionBase? get() = slots[0] as ExpressionBase?
}
