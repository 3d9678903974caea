/*
 * Generates runtime metadata for the query literals of a module, and later binds those literals
 * back to the method or constants block that owns them. During generation, each registered path is
 * recorded against the owning method's key in a module-wide map. Paths registered through a
 * literal's description wrapper are also recorded against a readable description in that literal's
 * adapter. The map is published as one metadata entry per module, and binding reads it to find
 * which block produced a given path. Generation also gives each literal the paths its neighbours
 * produce, and binding passes the block's descriptions to the unresolvable-reference detector
 * around the bind call.
 */
package com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal

import com.e1c.g5.datalayer.misc.use
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableIndexMetadataBuilder
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTableIndexPaths
import com.e1c.g5rt.appengine.core.datalayer.common.schema.view.md.TempTablePaths
import com.e1c.g5rt.appengine.core.designtime.source.project.ModuleInfo
import com.e1c.g5rt.appengine.core.mdd.common.AppInfo
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataOwner
import com.e1c.g5rt.appengine.core.mdd.generator.StructuralTypeMetadataGenerator
import com.e1c.g5rt.appengine.core.mdd.generator.services.GeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.services.ModuleGeneratorServices
import com.e1c.g5rt.appengine.core.mdd.generator.spi.MethodBinding
import com.e1c.g5rt.appengine.core.mdd.generator.spi.ModuleRtMetadataProducerPart
import com.e1c.g5rt.appengine.core.mdd.model.collections.MetadataCollections
import com.e1c.g5rt.appengine.core.mdd.model.id.RtMetadataPath
import com.e1c.g5rt.appengine.core.mdd.model.rtmetadata.IRtMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IEnvironmentType
import com.e1c.g5rt.appengine.core.rtmetadata.api.IQueryLiteralUnresolvableMdReferenceDetector.ReferencePlace
import com.e1c.g5rt.appengine.core.ui.common.rtmetadata.ClientStructuralTypeInfoBuilder
import com.e1c.g5rt.appengine.core.ui.common.rtmetadata.IClientStructuralTypeInfo
import com.e1c.g5rt.appengine.treesql.xbsl.common.QueryResultRowMdTypes
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryLiteralInfoAdapter.LiteralKind.RowKind
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryLiteralInfoAdapter.LiteralKind.StandardKind
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryLiteralInfoAdapter.TempTableAction.TempTableDefinition
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.QueryLiteralInfoAdapter.TempTableDuplicateKind
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.metadata.IQueryMdToMethMetadata
import com.e1c.g5rt.appengine.treesql.xbsl.designtime.internal.metadata.QueryMdToMethMetadataBuilder
import com.e1c.g5rt.types.utils.INamespaceContext
import com.e1c.g5rt.xbsl.compiler.Diagnostic
import com.e1c.g5rt.xbsl.compiler.DiagnosticCategory
import com.e1c.g5rt.xbsl.compiler.Diagnostics
import com.e1c.g5rt.xbsl.compiler.ModuleBinder
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.ModelElement
import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode

import org.eclipse.xtext.nodemodel.util.NodeModelUtils
import javax.inject.Inject

/**
 * Runs as a module metadata producer part; the injected app info supplies the environment used to
 * pick the module and to create binders.
 */
internal class QueryMdToMethMetadataProducer
@Inject constructor(private val appInfo: AppInfo) : ModuleRtMetadataProducerPart {

    // Root of the per-module map path; buildQueryPath appends the owner's unique id and the
    // English name of the module namespace.
    private val queryMdToMethPath = RtMetadataPath("QueryMdToMeth")

    override fun produceMetadata(
        owner: MetadataOwner,
        info: ModuleInfo,
        services: GeneratorServices
    ) {
        // Maps each path registered through a MetadataCollector in this module to its method key;
        // it is published at the end only when non-empty.
        val queryMdToMethMap = mutableMapOf<RtMetadataPath, String>()
        // Holds the own names of temp tables defined so far and is shared by all literals of the
        // module, so a name reused by a second literal is reported even when each literal is valid
        // alone.
        val tableNames = mutableSetOf<String>()

        for ((key, value) in info.literalTypes) {
            if (key !is QueryLiteralNode) {
                continue
            }
            val adapters = key.eAdapters().asSequence().filterIsInstance<QueryLiteralInfoAdapter>()
            // Zero adapters passes this check but fails just below, and two or more fail here, so
            // each literal node must carry exactly one adapter.
            check(adapters.count() <= 1) { "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $key" }
            val literalInfo = adapters.singleOrNull()
                ?: throw IllegalStateException("${QueryLiteralInfoAdapter::class.java} not set for $key")
            // One collector per literal, tied to the literal's method; a null method means the
            // literal is outside any method.
            val metadataCollector = createCollector(
                literalInfo.method,
                queryMdToMethMap,
                services.metadataCollector()
            )
            val literalKind = literalInfo.kind
            if (literalKind is RowKind) {
                // A literal without resolved types produces no row metadata
                if (value.isEmpty()) {
                    // Because continue ends the whole iteration, the literal's temp table actions
                    // are skipped too.
                    literalInfo.kind = StandardKind
                    continue
                }
                val rowType = literalKind.rowType
                // The row type path goes through the plain collector, so it lands in the method
                // map but not in the literal's pathNames.
                metadataCollector.registerPath(
                    QueryResultRowMdTypes.ROW_TYPE.pathOf(rowType.qNames)
                )
                // Paths the generator registers pass through the description wrapper and then the
                // method collector, so each one is recorded in both pathNames and the method map.
                StructuralTypeMetadataGenerator.generate(
                    rowType.qNames.en(),
                    metadataCollector.forLiteral(
                        literalInfo,
                        IMessageList.getInstance().structural_type(rowType.qNames.getFullName(services.langAlias()))
                    ),
                    false
                )
                if (literalKind.isEnabled) {
                    // Client type info is added straight to the service collector, so it is tied
                    // to no method and stays out of pathNames.
                    services.metadataCollector()
                        .addMetadata(
                            IClientStructuralTypeInfo.structurePathPath(rowType.qNames.en()),
                            ClientStructuralTypeInfoBuilder.create().setStructuralType(rowType).build()
                        )
                }
            }
            literalInfo.tempTableActions
                .forEach { action ->
                    if (action is TempTableDefinition && !action.isBatchInternal) {
                        // Set.add returns false when the name is already present. For example, if
                        // two literals each define a table T, the first adds T and the second gets
                        // the error and is marked as a duplicate.
                        if (!tableNames.add(action.ownName)) {
                            // Without a known position, the diagnostic falls back to start 0 and
                            // length 0 on the literal node.
                            addLiteralDiagnostic(
                                services as ModuleGeneratorServices,
                                info,
                                action.position?.startIndex ?: 0,
                                action.position?.length ?: 0,
                                IMessageList.getInstance()
                                    .duplicate_temp_table_name(action.ownName),
                                key,
                                Diagnostic.Severity.ERROR
                            )
                            action.duplicateKind = TempTableDuplicateKind.TEMP_TABLE
                            // Returns from the lambda only, so the loop moves to the next action
                            // and no path or index metadata is produced for the duplicate.
                            return@forEach
                        }
                        // Registering through forLiteral records the table path with its localized
                        // description in pathNames, and with the method key in the method map.
                        metadataCollector.forLiteral(
                            literalInfo,
                            IMessageList.getInstance().temp_table(action.qualifiedNames.getFullName(services.langAlias()))
                        ).registerPath(
                            TempTablePaths.forTable(action.qualifiedNames)
                                .path()
                        )
                        // Index metadata is added rather than registered, so these paths stay out
                        // of both maps.
                        services.metadataCollector()
                            .addMetadata(
                                TempTableIndexPaths.indexPath(action.qualifiedNames.en()),
                                TempTableIndexMetadataBuilder
                                    .create()
                                    .setTableName(action.qualifiedNames)
                                    .build()
                            )
                        // A second index entry under the Russian name is added only when it
                        // differs from the English one, so tables whose names match are not added
                        // twice under one path.
                        if (!action.qualifiedNames.isNameSameInTwoLangs) {
                            services.metadataCollector()
                                .addMetadata(
                                    TempTableIndexPaths.indexPath(action.qualifiedNames.ru()),
                                    TempTableIndexMetadataBuilder
                                        .create()
                                        .setTableName(action.qualifiedNames)
                                        .build()
                                )
                        }
                    }
                }
        }
        // bindMethodLiterals reads this entry, so a module whose literals registered no path has
        // nothing to look up at bind time.
        if (queryMdToMethMap.isNotEmpty()) {
            services.metadataCollector()
                .addMetadata(
                    buildQueryPath(owner, info),
                    QueryMdToMethMetadataBuilder.create().setMap(MetadataCollections.copyOf(queryMdToMethMap)).build()
                )
        }
        // This second pass runs after the first pass has filled every pathNames, so each adapter
        // can collect the paths of the others.
        info.literalTypes.keys
            .asSequence()
            .filterIsInstance<QueryLiteralNode>()
            .map { key ->
                val adapters = key.eAdapters().asSequence().filterIsInstance<QueryLiteralInfoAdapter>()
                check(adapters.count() <= 1) { "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $key" }
                // The first pass has already thrown for any literal node without an adapter.
                adapters.singleOrNull()!!
            }
            .groupBy { it.method }
            .run {
                var constLiteralInfoAdapters: List<QueryLiteralInfoAdapter>? = null
                for ((method, literalInfoAdapters) in this) {
                    if (method == null) {
                        // groupBy yields at most one null key, so this check holds by
                        // construction.
                        check(constLiteralInfoAdapters == null) {
                            "Expected constLiterals to be null, but got $constLiteralInfoAdapters"
                        }
                        constLiteralInfoAdapters = literalInfoAdapters
                    }
                    // Each literal also sees the paths produced by the literals that follow it
                    for ((index, literalInfoAdapter) in literalInfoAdapters.withIndex()) {
                        // For example, with literals A, B and C in one method, A gains the paths
                        // of B and C, B gains those of C, and C gains none.
                        literalInfoAdapters.drop(index + 1).forEach {
                            literalInfoAdapter.metadataPaths.addAll(it.pathNames.keys)
                        }
                    }
                }
                // Constant literals see the paths produced by literals of all methods
                if (constLiteralInfoAdapters != null) {
                    // Paths of every non-null group are merged into one set, so a path produced by
                    // several literals is added only once to each constant literal.
                    this
                        .asSequence()
                        .filter { it.key != null }
                        .map { it.value }
                        .flatten()
                        .map { it.pathNames.keys.asSequence() }
                        .flatten()
                        .toSet()
                        .let { metadataPathsInMethods ->
                            constLiteralInfoAdapters.forEach {
                                it.metadataPaths.addAll(metadataPathsInMethods)
                            }
                        }
                }
            }
    }

    // Generation and binding both build the path here, so binding reads back the entry that
    // produceMetadata wrote.
    private fun buildQueryPath(
        owner: MetadataOwner,
        info: ModuleInfo
    ): RtMetadataPath =
        queryMdToMethPath
            .createChildPath(owner.uniqueId)
            .createChildPath(info.metadata.namespace.en().toString())

    private fun createCollector(
        method: LanguageModelElement?,
        map: MutableMap<RtMetadataPath, String>,
        mdCollector: GeneratorServices.RtMetadataCollector
    ): MetadataCollector =
        MetadataCollector(mdCollector, method, map)

    // Looks up the key recorded during generation for this path, then binds either the constants
    // block or the module method with the same key. Throws when the path is missing from the map
    // or no method of the environment's module matches.
    override fun bindMethodLiterals(
        path: RtMetadataPath,
        owner: MetadataOwner,
        info: ModuleInfo,
        namespaceContext: INamespaceContext,
        services: MethodBinding.Services
    ) {
        val queryMdToMethMetadata = services.rtMetadataProvider()
            .getRtMetadata(
                buildQueryPath(owner, info),
                IQueryMdToMethMetadata::class.java
            )
        val methodKey = queryMdToMethMetadata.map()[path]
            ?: throw IllegalStateException("Method key for path $path not found")
        if (methodKey == CONSTS_KEY) {
            // Constants have no method to bind, but the empty function still runs inside the
            // detector scopes.
            bindBlockWithLiteral(services, info, methodKey) {}
            return
        }
        info.moduleFor(
            appInfo.environment() as IEnvironmentType
        )
            .methods()
            .firstOrNull {
                // Keys combine the method name and its start line, so a method that is renamed or
                // moved after generation no longer matches and the lookup throws below.
                methodKey(it) == methodKey
            }?.let { method ->
                bindBlockWithLiteral(services, info, methodKey) {
                    it.bindMethod(method)
                }
                // Because let is inline, this return leaves bindMethodLiterals and skips the
                // throw.
                return
            }
        throw IllegalStateException(
            "Bsl method $methodKey not found in " + info.moduleFor(
                appInfo.environment() as IEnvironmentType
            ).moduleType().tryGetQNames()
        )
    }

    private fun bindBlockWithLiteral(
        services: MethodBinding.Services,
        info: ModuleInfo,
        methKey: String,
        function: (ModuleBinder) -> Unit
    ) {
        // Selects the adapters of the literals whose owning method gives the same key, which are
        // the literals bound together in this block.
        val queryLiteralInfoAdapters = info.literalTypes.keys
            .asSequence()
            .filterIsInstance<QueryLiteralNode>()
            .map { key ->
                val adapters = key.eAdapters().asSequence().filterIsInstance<QueryLiteralInfoAdapter>()
                check(adapters.count() <= 1) { "Multiple ${QueryLiteralInfoAdapter::class.java} adapters for $key" }
                adapters.singleOrNull() ?: error("QueryLiteralInfoAdapter not set for $key")
            }
            .filter { queryLiteralInfoAdapter ->
                methodKey(queryLiteralInfoAdapter.method) == methKey
            }
            .toList()
        // Merges path-to-description entries for all those literals; when two literals share a
        // path, the later description wins.
        val metadataForMethod = mutableMapOf<RtMetadataPath, String>()
        queryLiteralInfoAdapters.forEach { literalInfoAdapter ->
            metadataForMethod.putAll(literalInfoAdapter.pathNames)
        }
        val binder = services.createBinder(
            info,
            appInfo.environment() as IEnvironmentType
        )
        val detector = services.unresolvableMdReferenceDetector()
        // Every path produced by the block's literals is registered both as producing and as an
        // unresolvable forward path. Each is tagged CONST for the constants block and METHOD
        // otherwise, and the binder runs inside both use scopes.
        detector
            .addProducingPaths(metadataForMethod)
            .use {
                detector
                    .addUnresolvableForwardPaths(
                        metadataForMethod.keys.associateWith {
                            when (methKey) {
                                CONSTS_KEY -> ReferencePlace.CONST
                                else -> ReferencePlace.METHOD
                            }
                        }
                    )
                    .use {
                        function(binder)
                    }
            }
    }

    // Builds a diagnostic over the given range of the element and reports it against the module
    // target for the current environment. Only ERROR and WARNING are reported; any other severity
    // is dropped.
    private fun addLiteralDiagnostic(
        services: ModuleGeneratorServices,
        info: ModuleInfo,
        startIndex: Int,
        length: Int,
        message: String,
        element: ModelElement,
        severity: Diagnostic.Severity
    ) {
        val queryDiagnostic = Diagnostics.create(
            element,
            startIndex,
            length,
            message,
            severity,
            DiagnosticCategory.DEFAULT
        )
        when (severity) {
            Diagnostic.Severity.ERROR ->
                services
                    .diagnostics()
                    .addError(
                        info.target,
                        queryDiagnostic,
                        services
                            .appInfo()
                            .environment() as IEnvironmentType
                    )

            Diagnostic.Severity.WARNING ->
                services
                    .diagnostics()
                    .addWarning(
                        info.target,
                        queryDiagnostic,
                        services
                            .appInfo()
                            .environment() as IEnvironmentType
                    )

            else -> {}
        }
    }

    // Forwards everything to the wrapped collector and also records, for each registered path, the
    // key of the method this collector was created for.
    private class MetadataCollector(
        private val mdCollector: GeneratorServices.RtMetadataCollector,
        private val method: LanguageModelElement?,
        private val mdToMethMap: MutableMap<RtMetadataPath, String>
    ) : GeneratorServices.RtMetadataCollector {

        override fun addMetadata(path: RtMetadataPath, metadata: IRtMetadata) {
            mdCollector.addMetadata(path, metadata)
        }

        override fun registerPath(path: RtMetadataPath) {
            mdToMethMap[path] = methodKey(method)
            mdCollector.registerPath(path)
        }

        /**
         * Paths registered through the returned wrapper come back through this collector's
         * registerPath, so they reach the method map too.
         */
        fun forLiteral(
            literalInfoAdapter: QueryLiteralInfoAdapter,
            description: String
        ): GeneratorServices.RtMetadataCollector =
            DescriptionMetadataCollector(this, literalInfoAdapter, description)
    }

    // Stores the description for each registered path in the literal's pathNames before
    // forwarding; metadata added through it is only forwarded.
    private class DescriptionMetadataCollector(
        private val mdCollector: GeneratorServices.RtMetadataCollector,
        private val literalInfoAdapter: QueryLiteralInfoAdapter,
        private val description: String
    ) : GeneratorServices.RtMetadataCollector {

        override fun addMetadata(path: RtMetadataPath, metadata: IRtMetadata) {
            mdCollector.addMetadata(path, metadata)
        }

        override fun registerPath(path: RtMetadataPath) {
            literalInfoAdapter.pathNames[path] = description
            mdCollector.registerPath(path)
        }
    }

    companion object {

        /**
         * The key for a null method; it is used as a map value and also selects
         * ReferencePlace.CONST.
         */
        private const val CONSTS_KEY = "consts"

        // Literals outside of any method share the constants key
        private fun methodKey(method: LanguageModelElement?): String =
            if (method == null) {
                CONSTS_KEY
            } else {
                val node = NodeModelUtils.getNode(method)
                "method${'$'}${method.name ?: ""}${'$'}${node.startLine}"
            }
    }
}
