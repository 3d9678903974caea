/*
 * Holds the design-time information for one query literal in a module: where it sits, what kind it
 * is, the parsed batch or the parse error, its temporary table actions and the metadata paths it
 * uses. The class extends EMF AdapterImpl, so it can be attached to a model object. Of the
 * constructor properties, only kind can be reassigned. pathNames and metadataPaths are mutable
 * collections that start empty, and their linked implementations keep insertion order.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.misc.TreeSqlException
import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.internal.parser.TreeSqlRules
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.RowType
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import org.eclipse.emf.common.notify.impl.AdapterImpl

class QueryLiteralInfoAdapter(
    val moduleName: ModuleName,
    val method: LanguageModelElement?,
    val visibilityScope: VisibilityScope,
    var kind: LiteralKind,
    val literalId: String,
    val batch: Batch?,
    val tempTableActions: List<TempTableAction?>,
    val parsedModel: TreeSqlRules.BatchContext?,
    val parseError: TreeSqlException?
) : AdapterImpl() {
    // Имена объектов, на которые ссылается запрос
    val pathNames: MutableMap<RtMetadataPath, String> = LinkedHashMap()

    // Ссылки запросов на объекты
    val metadataPaths: MutableSet<RtMetadataPath> = LinkedHashSet()

    /**
     * A closed set of literal kinds. StandardKind and ValueKind are stateless singletons. Only
     * RowKind carries data: a row type, an enabled flag and an optional source position.
     */
    sealed class LiteralKind {
        object StandardKind : LiteralKind()
        object ValueKind : LiteralKind()
        class RowKind(
            val rowType: RowType,
            val isEnabled: Boolean,
            val position: TextPosition?
        ) : LiteralKind()
    }

    /**
     * Each action keeps the table name, its qualified names and an optional text position. The
     * subclasses separate a table definition from a reference to a table.
     */
    sealed class TempTableAction(
        val ownName: String,
        val qualifiedNames: QNames,
        val position: TextPosition?
    ) {
        class TempTableDefinition(
            name: String,
            qNames: QNames,
            position: TextPosition?,
            val isBatchInternal: Boolean
        ) : TempTableAction(
            name,
            qNames,
            position
        ) {
            /**
             * Starts as NONE. asBatchInternal does not copy this field, so every copy begins with
             * NONE again.
             */
            var duplicateKind = TempTableDuplicateKind.NONE
        
            /**
             * Returns a new definition with the same name, qualified names and position, but with
             * isBatchInternal set to true. The receiver is not changed.
             */
            fun asBatchInternal(): TempTableDefinition {
                return TempTableDefinition(
                    ownName,
                    qualifiedNames,
                    position,
                    true
                )
            }
        }
        /**
         * Has the same fields as a definition, but no duplicateKind and no copy helper.
         */
        class TempTableReference(
            name: String,
            qNames: QNames,
            position: TextPosition?,
            val isBatchInternal: Boolean
        ) : TempTableAction(
            name,
            qNames,
            position
        )
    }

    /**
     * NONE is the value that every new TempTableDefinition starts with.
     */
    enum class TempTableDuplicateKind {
        NONE, REGULAR, TEMP_TABLE
    }

}
