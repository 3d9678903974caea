/*
 * Checks the metadata that the producer writes for a module and how literals are bound to methods.
 * The cases are: the path-to-method map, lazy binding of temp tables across methods, the constant
 * block, duplicate temp table names, literals whose types were never resolved, and binding a path
 * whose method has moved. The last two tests call the producer directly, with services that write
 * into a shared store. JUnit Jupiter creates a new instance for each test by default, so the store
 * starts empty in each one.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime

import com.e1c.g5rt.appengine.core.designtime.source.project.EnvironmentModule
import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleInfo
import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleMetadata
import com.e1c.g5rt.appengine.core.mdd.common.AppInfo
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataOwner
import com.e1c.g5rt.appengine.core.mdd.generator.services.GeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.services.ModuleGeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.spi.MethodBinding
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.CompileTimeSpiFactory
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.common.TreeSqlDesignTimeModule
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.ServiceFactory
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.xbsl.compiler.ModuleBinder
import com.e1c.g5rt.xbsl.host.HostAppInfo
import com.e1c.g5rt.xbsl.host.HostMddCommon
import com.e1c.g5rt.xbsl.host.Module
import com.e1c.g5rt.xbsl.host.ModuleReader
import com.e1c.g5rt.xbsl.host.ReferenceDetector
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetadataTest {
    private val lazyBinding = """
        module Sales
        table Products(Name: String, Price: Number)
        query{SELECT Name FROM Cheap}
        method Early()
            query{SELECT Name FROM Cheap}
            query{SELECT Name FROM Later}
            query{SELECT Name INTO TEMP Later FROM Products}
        method Late()
            query{SELECT Name INTO TEMP Cheap FROM Products WHERE Price < 10}
        method Again()
            query{CREATE TEMP TABLE Cheap(A Number)}
    """

    @Test
    fun `a module's metadata maps each produced path to its method`() {
        // The expected map lists the constant block's three paths under "consts", and each temp
        // table under the method that first creates it: Later under Early, Cheap under Late.
        val report = runModule(lazyBinding)
        assertTrue(
            "QueryMdToMeth/Sales/app = QueryMdToMethMetadata(map={QueryResultRow/Sales.QueryResultRow$3$1=consts, " +
                "StructureLayout/Sales.QueryResultRow$3$1=consts, StructureLayoutEx/Sales.QueryResultRow$3$1=consts, " +
                "QueryResultRow/Sales.QueryResultRow$5$5=method\$Early$4" in report,
            report
        )
        assertTrue("TempTable/Sales.Later=method\$Early$4, TempTable/Sales.Cheap=method\$Late$8})" in report, report)
        assertTrue("TempTableIndex/Sales.Cheap = TempTableIndexMetadata(tableName=Sales.Cheap)" in report, report)
        assertTrue("ClientStructure/Sales.QueryResultRow$5$5 = ClientStructuralTypeInfo" in report, report)
    }

    @Test
    fun `a temp table of a later method is bound lazily, one of a later literal of the same method is not`() {
        val report = runModule(lazyBinding)
        assertFalse("ERROR" in literal(report, "5:5"), report)
        assertTrue("Structure Sales.QueryResultRow$5$5(Name: String)" in report, report)
        assertTrue("ERROR 6:28 Table \"Later\" not found" in literal(report, "6:5"), report)
    }

    @Test
    fun `constant-block literals do not see the paths of methods`() {
        // The constant-block literal starts at column 1, so its text begins at column 7, and Cheap
        // is at 7 + 17 = 24.
        assertTrue("ERROR 3:24 Table \"Cheap\" not found" in literal(runModule(lazyBinding), "3:1"))
    }

    @Test
    fun `a temp table name defined again in another method is a module error`() {
        val report = runModule(lazyBinding)
        // The report must hold exactly one module diagnostic: Again's second CREATE of Cheap at
        // 11:29. The metadata for Cheap keeps Late's definition.
        assertEquals("  ERROR 11:29 Не уникальное имя временной таблицы \"Cheap\".", report.substringAfter("Module diagnostics:\n").substringBefore("\nMetadata:"))
        assertTrue("TempTable/Sales.Cheap = TempTable(Sales.Cheap, Name: String)" in report, report)
    }

    private val owner = object : MetadataOwner {
        override val uniqueId: String = "Sales"
    }
    /**
     * Filled by the collector below. registerPath is ignored, so the store shows only what was
     * added as metadata.
     */
    private val store = mutableMapOf<RtMetadataPath, IRtMetadata>()
    private val services = object : ModuleGeneratorServices {
        override fun metadataCollector() = object : GeneratorServices.RtMetadataCollector {
            override fun addMetadata(path: RtMetadataPath, metadata: IRtMetadata) {
                store[path] = metadata
            }

            override fun registerPath(path: RtMetadataPath) {}
        }

        override fun langAlias(): LangAlias = LangAlias.English
        override fun appInfo(): AppInfo = HostAppInfo
        // Throws, so any module diagnostic that the producer reports during these tests fails
        // them.
        override fun diagnostics(): ModuleGeneratorServices.ModuleDiagnostics = throw AssertionError()
    }
    private val extension = CompileTimeSpiFactory.create(TreeSqlDesignTimeModule()).get()
    private val producer = ServiceFactory.createFromProvider { HostMddCommon }.get()

    /** The module [source] typed by the plug-in; unless [resolved], the host keeps no types for its literals. */
    private fun typed(source: String, resolved: Boolean = true): ModuleInfo {
        val module = ModuleReader(source).read()
        // The environment module lists each method's element, which is what binding by method key
        // needs.
        val info = ModuleInfo(module, ModuleMetadata(module.namespace), EnvironmentModule(module.name, module.methods.map { it.element }))
        for (node in module.literals) {
            // Types are produced for every literal. With resolved set to false they are thrown
            // away, and an empty list is stored for the node instead.
            val types = extension.produceTypes(LangAlias.English, module.name, VisibilityScope.PUBLIC, node.literalText, node)
            info.literalTypes[node] = if (resolved) types else emptyList()
        }
        return info
    }

    @Test
    fun `a row literal whose types were not resolved is downgraded to a standard one`() {
        // The literal's types are produced but not kept, because resolved is false.
        val info = typed("module Sales\ntable T(A: Number)\nquery{SELECT A FROM T}", resolved = false)
        val node = (info.target as Module).literals.single()
        producer.produceMetadata(owner, info, services)
        // With no types kept, the literal gets no value type, and the producer writes no metadata
        // at all.
        assertNull(extension.getValueType((info.target as Module).name, node.literalText, node))
        assertTrue(store.isEmpty(), store.toString())
    }

    @Test
    fun `binding a path whose method is gone is an error`() {
        producer.produceMetadata(owner, typed("module Sales\ntable T(A: Number)\nmethod F()\n    query{SELECT A FROM T}"), services)
        val moved = typed("module Sales\ntable T(A: Number)\n\nmethod F()\n    query{SELECT A FROM T}")
        val binding = object : MethodBinding.Services {
            override fun rtMetadataProvider() = object : MethodBinding.RtMetadataProvider {
                // getValue throws NoSuchElementException for a path that was never stored, and
                // cast throws ClassCastException when the stored value is of another type.
                override fun <T> getRtMetadata(path: RtMetadataPath, type: Class<T>): T = type.cast(store.getValue(path))
            }

            // Throws, so the test also proves that binding fails before any binder is created.
            override fun createBinder(info: ModuleInfo, environment: IEnvironmentType): ModuleBinder = throw AssertionError()
            override fun unresolvableMdReferenceDetector() = ReferenceDetector()
        }
        val error = assertThrows(IllegalStateException::class.java) {
            producer.bindMethodLiterals(RtMetadataPath("QueryResultRow/Sales.QueryResultRow$4$5"), owner, moved, object : INamespaceContext {}, binding)
        }
        assertEquals("Bsl method method\$F$3 not found in Sales", error.message)
    }
}
