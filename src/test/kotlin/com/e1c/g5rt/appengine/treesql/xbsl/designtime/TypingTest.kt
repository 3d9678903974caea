/*
 * Checks that the plug-in's factories give parts the host can run, and how literals get their
 * types. A literal's row and value type follow its last statement, and a parse error gives Null. A
 * temp table that its own batch drops leaves no metadata, while one dropped under another module's
 * prefix does. A second produceTypes call for the same literal returns the cached result.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime

import com.e1c.g5rt.appengine.core.mdd.generator.spi.ModuleRtMetadataProducerPart
import com.e1c.g5rt.appengine.treesql.xbsl.common.types.QueryLiteralValueType
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.CompileTimeSpiFactory
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.TreeSqlDesignTimeModule
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.ServiceFactory
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.host.HostMddCommon
import com.e1c.g5rt.xbsl.host.ModuleReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TypingTest {
    @Test
    fun `the factories give the parts that the host runs`() {
        // The metadata source from the factory has no suppliers.
        assertEquals(0, TreeSqlMetadataSourceFactory.create().get().metadataSuppliers().size)
        val extension = CompileTimeSpiFactory.create(TreeSqlDesignTimeModule()).get()
        // The qualifier must be the very singleton, not an equal copy.
        assertSame(QueryLiteralValueType.INSTANCE, extension.getDesignTimeQualifier())
        assertTrue(ServiceFactory.createFromProvider { HostMddCommon }.get() is ModuleRtMetadataProducerPart)
        val report = runModule(
            """
            module M
            table T(A: Number)
            method F()
                query{SELECT A FROM T}
            """
        )
        assertTrue("StructureLayoutEx/M.QueryResultRow$4$5 = Structure M.QueryResultRow$4$5(A: Number)" in report, report)
    }

    @Test
    fun `a literal is typed by its last statement`() {
        val report = runModule(
            """
            module Sales Продажи
            table Products(Name: String)
            method F()
                query{SELECT Name FROM Products}
                query{SELECT Name INTO Rows FROM Products}
                query{SELECT Name INTO TEMP T FROM Products}
                query{DROP T; SELECT Name FROM Products}
            """,
            LangAlias.Russian
        )
        val row = "Продажи.СтрокаРезультатаЗапроса"
        // A plain SELECT gets a row type named after its line and column, and a collection of that
        // row type as its value.
        assertTrue("row type: $row$4$5\n  value type: Коллекция<$row$4$5>" in literal(report, "4:5"), report)
        // INTO Rows names the row type Rows in the module, instead of the name generated from line
        // and column.
        assertTrue("row type: Продажи.Rows\n  value type: Коллекция<Продажи.Rows>" in literal(report, "5:5"), report)
        // A SELECT INTO TEMP returns no rows, so there is no row type and the value type is
        // Unknown.
        assertTrue("row type: none\n  value type: Неизвестно" in literal(report, "6:5"), report)
        // The last statement is a SELECT, so the DROP before it does not stop the literal from
        // getting a row type.
        assertTrue("row type: $row$7$5" in literal(report, "7:5"), report)
    }

    @Test
    fun `a parse error gives the null value type and is reported where it is`() {
        // The literal starts at 3:1, so its text begins at column 7, and FORM follows "SELECT A "
        // at column 16.
        val report = runModule("module M\ntable T(A: Number)\nquery{SELECT A FORM T}")
        assertTrue("row type: none\n  value type: Null\n  ERROR 3:16 Syntax error: unexpected \"FORM\"" in report, report)
    }

    @Test
    fun `a temp table dropped in its own batch stays inside it, by either module prefix`() {
        val report = runModule(
            """
            module Sales Продажи
            table Products(Name: String)
            method F()
                query{CREATE TEMP TABLE A(X Number); DROP Sales.A}
                query{CREATE TEMP TABLE B(X Number); DROP Продажи.B}
                query{CREATE TEMP TABLE C(X Number); DROP Other.C}
                query{SELECT Name INTO TEMP D FROM Products; SELECT Name FROM D}
            """
        )
        val paths = report.substringAfter("Metadata:")
        // Only C, whose DROP names another module, remains as a temp table path. No
        // TempTable/Sales.D path is expected either.
        assertFalse("TempTable/Sales.A" in paths || "TempTable/Sales.B" in paths || "TempTable/Sales.D" in paths, report)
        assertTrue("TempTable/Sales.C = TempTable(Sales.C, X: Number)" in paths, report)
        assertFalse("ERROR" in literal(report, "7:5"), report)
    }

    @Test
    fun `a second produceTypes of a literal returns the first results`() {
        val module = ModuleReader("module M\ntable T(A: Number)\nquery{SELECT A FROM T}").read()
        val node = module.literals.single()
        val extension = CompileTimeSpiFactory.create(TreeSqlDesignTimeModule()).get()
        val first = extension.produceTypes(LangAlias.English, module.name, VisibilityScope.PUBLIC, node.literalText, node)
        // assertSame demands the identical result object from the second call, not just an equal
        // one.
        assertSame(first, extension.produceTypes(LangAlias.English, module.name, VisibilityScope.PUBLIC, node.literalText, node))
    }
}
