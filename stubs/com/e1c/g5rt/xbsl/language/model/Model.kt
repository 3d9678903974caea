// Stand-in for the module compiler's language model: the EMF objects of a module's source.
package com.e1c.g5rt.xbsl.language.model

import com.e1c.g5.datalayer.misc.TextPosition
import com.e1c.g5rt.types.IG5Type
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl

interface ModelElement : EObject
interface ModelNode : ModelElement

/** An object of the model, inside [container]. */
abstract class ModelObject(private val container: EObject?) : MinimalEObjectImpl.Container(), ModelNode {
    override fun eContainer(): EObject? = container
}

/** A method of the module. */
class LanguageModelElement(val name: String?, container: EObject?) : ModelObject(container) {
    override fun toString(): String = "method $name"
}

/** `%text` inside a query literal, at [position] of the literal's text. */
class EmbeddedExpression(val text: String, val position: TextPosition)

/** `query{...}`: [literalText] is the text between the braces. */
class QueryLiteralNode(
    val literalText: String,
    val expressions: List<EmbeddedExpression>,
    container: EObject?
) : ModelObject(container) {
    override fun toString(): String = "query literal"
}

/** The types of an expression; [ERROR] is the one of an expression the compiler reported. */
class ExpressionType(val types: Set<IG5Type>) {
    companion object {
        @JvmField
        val ERROR: ExpressionType = ExpressionType(emptySet())
    }
}

object ModelUtils {
    /** [element] itself or its nearest container of [type]. */
    @JvmStatic
    fun <T> getContainerOfType(element: EObject?, type: Class<T>): T? {
        var current: EObject? = element
        while (current != null && !type.isInstance(current)) {
            current = current.eContainer()
        }
        return type.cast(current)
    }
}
