// Stand-in for the module compiler's front end: reads a module's source into EMF objects and an Xtext node model.
package com.e1c.g5rt.xbsl.host

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5.datalayer.types.TypeDomain
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.TableField
import com.e1c.g5rt.types.G5Type
import com.e1c.g5rt.types.G5TypeSpec
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.BaseTypes
import com.e1c.g5rt.types.utils.NamespaceTerm
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import com.e1c.g5rt.utils.common.Term
import com.e1c.g5rt.xbsl.api.ModuleName
import com.e1c.g5rt.xbsl.engine.image.constant.ConstantIterable
import com.e1c.g5rt.xbsl.language.model.EmbeddedExpression
import com.e1c.g5rt.xbsl.language.model.ExpressionType
import com.e1c.g5rt.xbsl.language.model.LanguageModelElement
import com.e1c.g5rt.xbsl.language.model.ModelObject
import com.e1c.g5rt.xbsl.language.model.QueryLiteralNode
import org.eclipse.emf.ecore.EObject
import org.eclipse.xtext.nodemodel.ICompositeNode
import org.eclipse.xtext.nodemodel.impl.NodeModelBuilder
import java.math.BigDecimal

/** The module object, container of the constant block's literals and of the methods. */
class ModuleElement : ModelObject(null)

class TableView(override val name: LongName, override val nameRu: LongName, override val fields: List<IField>) : INamedView

/** A structure type and its fields. */
class Structure(val type: IG5Type, val fields: Map<String, Set<IG5Type>>)

/** A declared name with its types and, for a constant, its value. */
class Declaration(val type: ExpressionType, val value: Any?)

class Method(val element: LanguageModelElement, val parameters: Map<String, Declaration>) {
    val literals: MutableList<QueryLiteralNode> = mutableListOf()
}

class Module(
    val source: String,
    val root: ICompositeNode,
    val name: ModuleName,
    val namespace: NamespaceTerm,
    val tables: List<TableView>,
    val structures: Map<G5TypeSpec, Structure>,
    val constants: Map<String, Declaration>,
    val constLiterals: List<QueryLiteralNode>,
    val methods: List<Method>
) {
    val literals: List<QueryLiteralNode> get() = constLiterals + methods.flatMap { it.literals }
}

/**
 * Reads a module, a line at a time (`#` starts a comment): `module En [Ru]`, `table T(F: Type, ...)`,
 * `structure S(F: Type, ...)`, `const C = value`, `method M(p: Type, ...)` and `query{...}` literals,
 * which may span lines and hold `%name` expressions.
 */
class ModuleReader(private val source: String) {
    private val namespace = NamespaceTerm("app", "app")
    private val nodes = NodeModelBuilder()
    private val root = nodes.newRootNode(source)
    private val element = ModuleElement()
    private var moduleTerm = Term.term("Module")
    private val tables = mutableListOf<TableView>()
    private val structures = mutableMapOf<String, Structure>()
    private val constants = mutableMapOf<String, Declaration>()
    private val constLiterals = mutableListOf<QueryLiteralNode>()
    private val methods = mutableListOf<Method>()

    fun read(): Module {
        var offset = 0
        while (offset < source.length) {
            val lineEnd = source.indexOf('\n', offset).let { if (it < 0) source.length else it }
            val literalStart = source.indexOf("query{", offset)
            if (literalStart in offset until lineEnd) {
                val end = source.indexOf('}', literalStart)
                require(end > 0) { "Unclosed query literal at ${lineOf(literalStart)}" }
                readLiteral(literalStart, end)
                offset = end + 1
                continue
            }
            readLine(source.substring(offset, lineEnd).substringBefore('#').trim(), offset)
            offset = lineEnd + 1
        }
        val qNames = QNames.create(namespace, moduleTerm.en(), moduleTerm.ru())
        return Module(
            source, root, ModuleName(moduleTerm, qNames), namespace, tables,
            structures.values.associateBy { it.type.spec }, constants, constLiterals, methods
        )
    }

    private fun readLine(line: String, offset: Int) {
        if (line.isEmpty()) {
            return
        }
        val keyword = line.substringBefore(' ')
        val rest = line.substringAfter(' ').trim()
        val name = rest.substringBefore('(').substringBefore('=').trim()
        when (keyword) {
            "module" -> moduleTerm = rest.split(Regex("\\s+")).let { Term.term(it[0], it.getOrElse(1) { _ -> it[0] }) }
            "table" -> tables.add(
                TableView(
                    LongName("${moduleTerm.en()}.$name"),
                    LongName("${moduleTerm.ru()}.$name"),
                    members(rest).map { (field, types) -> TableField(ShortName(field), ShortName(field), TypeDomain.of(types)) }
                )
            )
            "structure" -> structures[name] = Structure(
                G5Type(G5TypeSpec(QNames.create(namespace, "${moduleTerm.en()}.$name", "${moduleTerm.ru()}.$name"))),
                members(rest).toMap()
            )
            "const" -> constants[name] = constant(rest.substringAfter('=').trim())
            "method" -> {
                val method = LanguageModelElement(name, element)
                attach(method, source.indexOf(keyword, offset), line.length)
                methods.add(Method(method, members(rest).associate { (parameter, types) -> parameter to Declaration(ExpressionType(types), null) }))
            }
            else -> throw IllegalArgumentException("Unknown declaration at ${lineOf(offset)}: $line")
        }
    }

    private fun readLiteral(start: Int, end: Int) {
        val contentStart = start + "query{".length
        val text = source.substring(contentStart, end)
        val expressions = Regex("%[\\p{L}_][\\p{L}\\p{N}_]*").findAll(text)
            .map { EmbeddedExpression(it.value.substring(1), TextPosition(it.range.first, it.value.length)) }
            .toList()
        val owner = methods.lastOrNull()
        val literal = QueryLiteralNode(text, expressions, owner?.element ?: element)
        attach(literal, start, end + 1 - start)
        (owner?.literals ?: constLiterals).add(literal)
    }

    /** `(a: T, b: U|V, c)`: each name with its types; a name without a type has none. */
    private fun members(text: String): List<Pair<String, Set<IG5Type>>> =
        if ('(' !in text) emptyList() else text.substringAfter('(').substringBeforeLast(')').split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { member ->
                member.substringBefore(':').trim() to
                    if (':' in member) type(member.substringAfter(':').trim()) else emptySet()
            }

    private fun type(text: String): Set<IG5Type> =
        text.split('|').map { it.trim() }.map { name ->
            if (name.startsWith("Array<") || name.startsWith("Массив<")) {
                BaseTypes.arrayOf(type(name.substringAfter('<').substringBeforeLast('>')))
            } else {
                listOf(BaseTypes.STRING, BaseTypes.NUMBER, BaseTypes.BOOLEAN, BaseTypes.DATE)
                    .firstOrNull { base -> LangAlias.values().any { base.spec.qNames.getFullName(it) == name } }
                    ?: structures[name]?.type
                    ?: throw IllegalArgumentException("Unknown type $name")
            }
        }.toSet()

    private fun constant(text: String): Declaration {
        if (text.startsWith("[")) {
            val values = text.removePrefix("[").removeSuffix("]").split(',').map { constant(it.trim()) }
            return Declaration(
                ExpressionType(setOf(BaseTypes.arrayOf(values.flatMap { it.type.types }.toSet()))),
                ConstantIterable(values.map { it.value })
            )
        }
        return when {
            text.startsWith("'") -> Declaration(ExpressionType(setOf(BaseTypes.STRING)), text.removeSurrounding("'"))
            text.equals("true", true) || text.equals("false", true) ->
                Declaration(ExpressionType(setOf(BaseTypes.BOOLEAN)), text.toBoolean())
            else -> Declaration(ExpressionType(setOf(BaseTypes.NUMBER)), BigDecimal(text))
        }
    }

    private fun attach(element: EObject, offset: Int, length: Int) {
        val node = nodes.newCompositeNode(null, 0, root)
        nodes.newLeafNode(offset, length, null, false, null, node)
        nodes.associateWithSemanticElement(node, element)
    }

    private fun lineOf(offset: Int): Int = source.substring(0, offset).count { it == '\n' } + 1
}
