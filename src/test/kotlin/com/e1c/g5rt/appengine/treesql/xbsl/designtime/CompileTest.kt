/*
 * Compiles module sources through the host with the plug-in's parts and checks the printed report.
 * The tests cover the work text and parameters of compiled literals, the row structures they
 * declare, the diagnostics for bad parameters, value-based sources and statements a literal may
 * not hold, and the replay of diagnostics when a literal is compiled again. A literal's section of
 * the report is found by its line and column.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompileTest {
    private val declarations = """
        module Sales Продажи
        table Products(Name: String, Price: Number)
        table Stock(Code: String)
        structure Item(Qty: Number, Code: String)
        structure Price(Amount: Number)
        structure Wrap(Inner: Item)
        const Codes = [1, 2]
    """.trimIndent()

    /**
     * The method's parameters give the literals one value of each kind to test: a structure, a
     * number, an array of structures, a union of arrays, an array of structures holding a
     * structure, and an untyped parameter.
     */
    private fun run(vararg literals: String): String =
        runModule(
            declarations + "\nmethod F(item: Item, n: Number, items: Array<Item>, mixed: Array<Item>|Array<Price>, " +
                "wraps: Array<Wrap>, free)\n" + literals.joinToString("\n") { "    query{$it}" }
        )

    @Test
    fun `a literal compiles to its work text, parameters and row structure`() {
        // %n becomes the named parameter &P0, while the constant Codes is inlined as "1, 2" and
        // still listed as a nameless constant parameter. The conditions come back wrapped in
        // parentheses.
        val report = run("SELECT Name, Price AS Cost FROM Products WHERE Price > %n AND Price IN (%Codes)")
        assertTrue(
            "compiled: work text: SELECT Name, Price AS Cost FROM Products WHERE (Price > &P0) AND (Price IN (1, 2)); " +
                "parameters: P0, constant" in literal(report, "9:5"),
            report
        )
        assertTrue("StructureLayoutEx/Sales.QueryResultRow$9$5 = Structure Sales.QueryResultRow$9$5(Name: String, Cost: Number)" in report, report)
    }

    @Test
    fun `parameters of an unsupported type or of another type than their field are errors`() {
        // Both errors point at column 50: the parameter starts at offset 39 of "SELECT Name FROM
        // Products WHERE Name = ", and 11 + 39 = 50. The first error is for a structure parameter,
        // the second for a Number compared with the String field Name.
        val report = run("SELECT Name FROM Products WHERE Name = %item", "SELECT Name FROM Products WHERE Name = %n")
        assertTrue("ERROR 9:50 Тип \"Sales.Item\" не поддерживается в языке запросов." in literal(report, "9:5"), report)
        assertTrue("ERROR 10:50 Parameter \"&P0\" of type Number cannot be compared" in literal(report, "10:5"), report)
    }

    @Test
    fun `a value-based source needs an iterable of structures with common supported properties`() {
        val report = run(
            "SELECT * FROM %n", "SELECT * FROM %free", "SELECT * FROM %wraps", "SELECT * FROM %mixed", "SELECT * FROM %items"
        )
        assertTrue("ERROR 9:25 В качестве источника данных на основе коллекции могут использоваться только наследники \"Iterable\", \"Number\"" in report, report)
        assertTrue("ERROR 10:25 В качестве источника данных на основе коллекции не может использоваться неизвестный тип." in report, report)
        assertTrue("WARNING 11:25 Тип \"Sales.Item\" не поддерживается" in report && "ERROR 11:25 Тип \"Sales.Wrap\" не содержит свойств" in report, report)
        assertTrue("ERROR 12:25 Тип \"Sales.Item|Sales.Price\" не может использоваться в качестве источника данных" in report, report)
        // Even after the error, the untyped source still declares a row structure, with a Field
        // that has no type.
        assertTrue("Structure Sales.QueryResultRow$10$5(Field: )" in report, report)
        assertTrue("compiled: work text: SELECT * FROM &P0; parameters: P0 (source)" in literal(report, "13:5"), report)
        // The properties of Item, written Qty then Code, come out sorted by English name.
        assertTrue("Structure Sales.QueryResultRow$13$5(Code: String, Qty: Number)" in report, report)
    }

    @Test
    fun `statements that a literal may not hold are errors`() {
        val report = run(
            "CREATE TEMP TABLE Stock(A Number)",
            "DROP Cheap; SELECT Name FROM Products",
            "SELECT Name FROM Products; SELECT Price FROM Products",
            "SELECT Nme FROM Products",
            "SELECT Code FROM Stock"
        )
        assertTrue("ERROR 9:29 Полное имя временной таблицы \"Sales.Stock\" совпадает с именем постоянной таблицы." in report, report)
        // The duplicate temp table is still written as metadata, marked as duplicate, beside its
        // error at 9:29, which is column 11 plus the 18 characters of "CREATE TEMP TABLE ".
        assertTrue("TempTable/Sales.Stock = TempTable(Sales.Stock, A: Number, duplicate)" in report, report)
        assertTrue("ERROR 10:16 Не поддерживается удаление из пакетных запросов на выборку данных временных таблиц \"Sales.Cheap\"" in report, report)
        assertTrue("ERROR 11:38 Не поддерживаются пакетные запросы с несколькими запросами на выборку данных." in report, report)
        // The batch with two SELECTs is an error at the second one (column 38), but its row
        // structure still comes from the first.
        assertTrue("Structure Sales.QueryResultRow$11$5(Name: String)" in report, report)
        // The unknown field is reported at 12:18, yet the row structure is still declared, with
        // Nme left untyped.
        assertTrue("ERROR 12:18 Field \"Nme\" not found" in report && "Structure Sales.QueryResultRow$12$5(Nme: )" in report, report)
        assertFalse("ERROR" in literal(report, "13:5"), report)
    }

    @Test
    fun `a literal compiled again replays its diagnostics from the cache`() {
        // The Early literal uses Cheap, which only the later method Late creates, while Late's own
        // literal has a misspelled field at 6:18.
        val report = runModule(
            """
            module Sales
            table Products(Name: String)
            method Early()
                query{SELECT Name FROM Cheap}
            method Late()
                query{SELECT Nme INTO TEMP Cheap FROM Products}
            """
        )
        // assertEquals on the whole section checks that the error appears exactly once, with no
        // work text or parameters, even though the literal is compiled again.
        assertEquals("(method Late)\n  row type: none\n  value type: Unknown\n  ERROR 6:18 Field \"Nme\" not found\n  compiled: work text: none; parameters: none",
            literal(report, "6:5"), report)
    }
}
