// Stand-in for the module compiler and app engine (the host): runs a module through the plug-in's
// extensions the way the host does, and reports what comes back.
package com.e1c.g5rt.xbsl.host

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.OwnerContext
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorMap
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.appengine.core.bsl.compiletime.api.CompileTimeServices
import com.e1c.g5rt.appengine.core.bsl.compiletime.api.DataLayerServices
import com.e1c.g5rt.appengine.core.bsl.compiletime.spi.CompileTimeExtension
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.ViewFactory
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.ViewRtMetadata
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableIndexMetadata
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableIndexPaths
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableMetadata
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTablePaths
import com.e1c.g5rt.appengine.core.designtime.source.project.EnvironmentModule
import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleInfo
import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleMetadata
import com.e1c.g5rt.appengine.core.mdd.common.AppInfo
import com.e1c.g5rt.appengine.core.mdd.common.IValueFactory
import com.e1c.g5rt.appengine.core.mdd.common.MddCommon
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataOwner
import com.e1c.g5rt.appengine.core.mdd.generator.services.GeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.services.ModuleGeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.spi.MddGeneratorExtension
import com.e1c.g5rt.appengine.core.mdd.generator.spi.MethodBinding
import com.e1c.g5rt.appengine.core.mdd.generator.spi.ModuleRtMetadataProducerPart
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector.ReferencePlace
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5TypeRef
import com.e1c.g5rt.types.base.BaseTypes
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.utils.VisibilityScope
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import com.e1c.g5rt.xbsl.api.ICompileTimeMetaObject
import com.e1c.g5rt.xbsl.api.ICompileTimeMetaProperty
import com.e1c.g5rt.xbsl.compiler.CompilerDiagnostics.DiagnosticSeverity
import com.e1c.g5rt.xbsl.compiler.Diagnostic
import com.e1c.g5rt.xbsl.compiler.ExpressionCompiler.DiagnosticsContext
import com.e1c.g5rt.xbsl.compiler.ModuleBinder
import com.e1c.g5rt.xbsl.language.model.ExpressionType
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode
import java8.util.function.Function
import org.eclipse.emf.ecore.EObject
import org.eclipse.xtext.nodemodel.util.NodeModelUtils

object HostEnvironment : IEnvironmentType

object HostAppInfo : AppInfo {
    override fun environment(): Any = HostEnvironment
}

object HostMddCommon : MddCommon {
    override fun appInfo(): AppInfo = HostAppInfo
}

/** Keeps the paths of the literal being compiled and of those after it, while they are registered. */
class ReferenceDetector : IQueryLiteralUnresolvableMdReferenceDetector {
    private val registered: MutableList<Map<RtMetadataPath, *>> = mutableListOf()

    fun holds(path: RtMetadataPath): Boolean = registered.any { path in it }

    private fun register(paths: Map<RtMetadataPath, *>): AutoCloseable {
        registered.add(paths)
        return AutoCloseable { registered.removeAt(registered.lastIndexOf(paths)) }
    }

    override fun addProducingPaths(paths: Map<RtMetadataPath, String>): AutoCloseable = register(paths)

    override fun addUnresolvableForwardPaths(paths: Map<RtMetadataPath, ReferencePlace>): AutoCloseable = register(paths)
}

class ModuleHost(
    private val extensions: List<CompileTimeExtension<*>>,
    private val generators: List<MddGeneratorExtension>,
    private val lang: LangAlias = LangAlias.English
) {
    fun run(source: String): String = Run(ModuleReader(source).read()).run()

    private inner class Run(private val module: Module) : CompileTimeServices, DataLayerServices, ITypeMirrorRegistry {
        private val info = ModuleInfo(
            module, ModuleMetadata(module.namespace), EnvironmentModule(module.name, module.methods.map { it.element })
        )
        private val owner = object : MetadataOwner {
            override val uniqueId: String = module.name.toString()
        }
        private val namespaceContext = object : INamespaceContext {}
        private val store: MutableMap<RtMetadataPath, IRtMetadata> = LinkedHashMap()
        private val lazyPaths: MutableMap<RtMetadataPath, ModuleRtMetadataProducerPart> = LinkedHashMap()
        private val bound: MutableSet<RtMetadataPath> = mutableSetOf()
        private val caches: MutableMap<String, MutableMap<Any, Any>> = mutableMapOf()
        private val detector = ReferenceDetector()
        private val moduleDiagnostics: MutableList<String> = mutableListOf()
        private val literalLines: MutableMap<QueryLiteralNode, MutableList<String>> = mutableMapOf()
        override val typeMap = TypeMirrorMap(
            listOf(BaseTypes.STRING, BaseTypes.NUMBER, BaseTypes.BOOLEAN, BaseTypes.DATE).map { TypeMirror(it.toString(), it) },
            TypeMirror("Unknown", null)
        )

        fun run(): String {
            for (literal in module.literals) {
                val lines = literalLines.getOrPut(literal) { mutableListOf() }
                for (extension in extensions) {
                    val types = extension.produceTypes(lang, module.name, VisibilityScope.PUBLIC, literal.literalText, literal)
                    info.literalTypes[literal] = types
                    lines.add("row type: ${types.joinToString { (it.typeSpec as G5TypeSpec).qNames.getFullName(lang) }.ifEmpty { "none" }}")
                    lines.add("value type: ${extension.getValueType(module.name, literal.literalText, literal)?.getSignature(lang) ?: "none"}")
                }
            }
            for (generator in generators) {
                (generator as ModuleRtMetadataProducerPart).produceMetadata(owner, info, generatorServices(generator))
            }
            module.constLiterals.forEach { compile(it, true) }
            module.methods.forEach { Binder(true).bindMethod(it.element) }
            for (path in lazyPaths.keys.toList()) {
                if (lookup(path) == null) {
                    moduleDiagnostics.add("ERROR metadata $path was not produced")
                }
            }
            return report()
        }

        private fun lookup(path: RtMetadataPath): IRtMetadata? {
            store[path]?.let { return it }
            val generator = lazyPaths[path] ?: return null
            if (detector.holds(path) || !bound.add(path)) {
                return null
            }
            generator.bindMethodLiterals(path, owner, info, namespaceContext, bindingServices)
            return store[path]
        }

        private inner class Binder(private val reporting: Boolean) : ModuleBinder {
            override fun bindMethod(method: LanguageModelElement) {
                module.methods.single { it.element == method }.literals.forEach { compile(it, reporting) }
            }
        }

        /** Compiles [literal]; only a [reporting] compile (not a lazy one) shows its diagnostics and result. */
        private fun compile(literal: QueryLiteralNode, reporting: Boolean) {
            val context = Context(literal, reporting)
            for (extension in extensions) {
                val value = extension.validateAndCompileLiteral(
                    literal.literalText, literal, module.namespace, namespaceContext, this, fullMOProvider, context
                )
                if (reporting) {
                    literalLines.getValue(literal).add("compiled: $value")
                }
            }
        }

        private inner class Context(private val literal: QueryLiteralNode, private val reporting: Boolean) : DiagnosticsContext {
            private val declarations = module.constants +
                (module.methods.firstOrNull { literal in it.literals }?.parameters ?: emptyMap())

            init {
                for (expression in literal.expressions) {
                    if (expression.text !in declarations) {
                        val position = expression.position
                        addDiagnostic(position.startIndex, position.length, "Unknown name \"${expression.text}\"", DiagnosticSeverity.ERROR)
                    }
                }
            }

            override fun addDiagnostic(startIndex: Int, length: Int, message: String, severity: DiagnosticSeverity) {
                if (reporting) {
                    literalLines.getValue(literal).add("$severity ${at(literal, startIndex)} $message")
                }
            }

            override fun getExpressionCount(): Int = literal.expressions.size
            override fun getExpressionText(index: Int): String = literal.expressions[index].text
            override fun getExpressionType(index: Int): ExpressionType =
                declarations[literal.expressions[index].text]?.type ?: ExpressionType.ERROR

            override fun getExpressionValue(index: Int): Any? = declarations[literal.expressions[index].text]?.value
        }

        private val fullMOProvider = Function<G5TypeSpec, ICompileTimeMetaObject> { spec ->
            object : ICompileTimeMetaObject {
                override val permanentMetaProperties: List<ICompileTimeMetaProperty> =
                    module.structures[spec]?.fields?.map { (name, types) ->
                        object : ICompileTimeMetaProperty {
                            override val qNames: QNames = QNames.inStd(Term.term(name))
                            override val types: List<IG5TypeRef> = types.toList()
                        }
                    } ?: emptyList()
            }
        }

        private val bindingServices = object : MethodBinding.Services {
            override fun rtMetadataProvider() = object : MethodBinding.RtMetadataProvider {
                override fun <T> getRtMetadata(path: RtMetadataPath, type: Class<T>): T =
                    type.cast(checkNotNull(lookup(path)) { "No metadata at $path" })
            }

            override fun createBinder(info: ModuleInfo, environment: IEnvironmentType): ModuleBinder = Binder(false)
            override fun unresolvableMdReferenceDetector(): IQueryLiteralUnresolvableMdReferenceDetector = detector
        }

        private fun generatorServices(generator: ModuleRtMetadataProducerPart) = object : ModuleGeneratorServices {
            override fun metadataCollector() = object : GeneratorServices.RtMetadataCollector {
                override fun addMetadata(path: RtMetadataPath, metadata: IRtMetadata) {
                    store[path] = metadata
                }

                override fun registerPath(path: RtMetadataPath) {
                    lazyPaths[path] = generator
                }
            }

            override fun langAlias(): LangAlias = lang
            override fun appInfo(): AppInfo = HostAppInfo
            override fun diagnostics() = object : ModuleGeneratorServices.ModuleDiagnostics {
                override fun addError(target: Any, diagnostic: Diagnostic, environment: IEnvironmentType) = add(diagnostic)
                override fun addWarning(target: Any, diagnostic: Diagnostic, environment: IEnvironmentType) = add(diagnostic)

                private fun add(diagnostic: Diagnostic) {
                    moduleDiagnostics.add("${diagnostic.severity} ${at(diagnostic.element, diagnostic.startIndex)} ${diagnostic.message}")
                }
            }
        }

        /** Line:column of [offset] in [element]'s text (a literal's text starts after `query{`). */
        private fun at(element: EObject, offset: Int): String {
            val start = NodeModelUtils.getNode(element).offset + if (element is QueryLiteralNode) "query{".length else 0
            val lineAndColumn = NodeModelUtils.getLineAndColumn(module.root, start + offset)
            return "${lineAndColumn.line}:${lineAndColumn.column}"
        }

        private fun report(): String = buildString {
            appendLine("Module ${module.name}")
            for ((literal, lines) in literalLines) {
                appendLine("Literal ${at(literal, -"query{".length)} (${module.methods.firstOrNull { literal in it.literals }?.element ?: "constants"})")
                lines.forEach { appendLine("  $it") }
            }
            appendLine("Module diagnostics:")
            moduleDiagnostics.forEach { appendLine("  $it") }
            appendLine("Metadata:")
            store.entries.sortedBy { it.key.path }.forEach { (path, metadata) -> appendLine("  $path = $metadata") }
        }

        override fun getCache(key: String): Any = caches.getOrPut(key) { mutableMapOf() }
        override fun queryLiteralMdReferenceDetector(): IQueryLiteralUnresolvableMdReferenceDetector = detector
        override fun langAlias(): LangAlias = lang
        override fun dataLayerServices(): DataLayerServices = this
        override fun registerRtMetadata(path: RtMetadataPath, metadata: IRtMetadata) {
            store[path] = metadata
        }

        override fun viewProvider(): IViewProvider = object : IViewProvider {
            override fun findView(owner: OwnerContext?, name: LongName): List<INamedView> =
                module.tables.filter { it.name.fullName.equals(name.fullName, true) || it.nameRu.fullName.equals(name.fullName, true) }
        }

        /** Temp tables through their index by either name, then their (maybe lazy) metadata. */
        override fun tempTableViewProvider(): IViewProvider = object : IViewProvider {
            override fun findView(owner: OwnerContext?, name: LongName): List<INamedView> {
                val index = lookup(TempTableIndexPaths.indexPath(QName("", name.fullName))) as? TempTableIndexMetadata
                    ?: return emptyList()
                val metadata = lookup(TempTablePaths.forTable(index.tableName).path()) as? ViewRtMetadata ?: return emptyList()
                if ((metadata.metadata as? TempTableMetadata)?.isDuplicate == true) return emptyList()
                return listOf(ViewFactory.createView(emptySet(), metadata.metadata, IValueFactory.DefaultValueFactory.INSTANCE) as INamedView)
            }
        }

        override fun typeMirrorRegistry(): ITypeMirrorRegistry = this
        override fun baseValueConverter(): Any? = null
        override fun findTypeMirror(type: com.e1c.g5rt.types.IG5Type): TypeMirror? = typeMap.mirrors.firstOrNull { it.type == type }
    }
}
