/*
 * Holds a coroutine context as a left-leaning chain, where each node pairs one element with a left
 * context that is either another node or a single element. Lookup, removal, size and containment
 * walk the chain from the newest element leftwards, while fold recurses left first, so elements
 * are visited oldest to newest. Equality compares sizes and then checks that every element of one
 * chain is found by its key in the other.
 */
package app.coroutine

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    left: CoroutineContext,
    element: Element
  ) : CoroutineContext, Serializable {
    @JvmField val left: CoroutineContext
    @JvmField val element: Element

    override fun <E : Element> get(key: Key<E>): E? {
      var cur = this
      while (true) {
        cur.element[key]?.let { return it }
        val next = cur.left
        if (next is CombinedContext) {
          cur = next
        } else {
          return next[key]
        }
      }
    }

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
      operation(left.fold(initial, operation), element)

    /**
     * A key found in this node's element returns the left side directly; otherwise removal
     * recurses left, and the node is reused when nothing changed or collapses to its bare element
     * when the left side becomes empty.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
      element[key]?.let { return left }
      val newLeft = left.minusKey(key)
      return when {
        newLeft === left -> this
        newLeft === EmptyCoroutineContext -> element
        else -> CombinedContext(newLeft, element)
      }
    }

    // number of elements in the chain
    fun size(): Int {
      var cur = this
      // Starts at 2 because the last node holds two elements, its own and a plain left element,
      // and each further node adds one; a chain of three nodes gives 4.
      var size = 2
      while (true) {
        cur = cur.left as? CombinedContext ?: return size
        size++
      }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
      var cur = context
      while (true) {
        if (!contains(cur.element)) return false
        val next = cur.left
        if (next is CombinedContext) {
          cur = next
        } else {
          return contains(next as Element)
        }
      }
    }

    override fun equals(other: Any?): Boolean {
      return this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
      "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
      } + "]"

    init {
      this.left = left
      this.element = element
    }
  }
