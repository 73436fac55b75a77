/*
 * Pins down CombinedContext as a left-nested chain of coroutine context elements with the newest
 * on the right: lookup by key, removal of one key, equality regardless of order, and oldest-first
 * printing.
 */
package app.coroutine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext

class CombinedContextTest {
    private class Key(val name: String) : CoroutineContext.Key<Item>

    private data class Item(override val key: Key, val n: Int) : CoroutineContext.Element {
        override fun toString() = "${key.name}${n}"
    }

    private val a = Key("a")
    private val b = Key("b")
    private val c = Key("c")
    /**
     * abc nests as ((a1, b2), c3), so c3 is the newest element and abc.left is the older pair.
     */
    private val abc = CombinedContext(CombinedContext(Item(a, 1), Item(b, 2)), Item(c, 3))

    @Test
    fun getFindsTheNewestElementOfAKey() {
        // Putting a4 on top gives two elements with key a; get must return the newer a4, not a1.
        val context = CombinedContext(abc, Item(a, 4))

        assertEquals(Item(a, 4), context[a])
        assertEquals(Item(b, 2), context[b])
        assertNull(CombinedContext(Item(a, 1), Item(b, 2))[c])
    }

    @Test
    fun minusKeyRemovesOneElement() {
        assertEquals("[a1, c3]", abc.minusKey(b).toString())
        // Removing the newest key returns the left side itself, and removing an absent key returns
        // the same context, not a copy.
        assertSame(abc.left, abc.minusKey(c))
        assertSame(abc, abc.minusKey(Key("d")))
        assertEquals(Item(b, 2), (abc.left as CombinedContext).minusKey(a))
    }

    @Test
    fun equalsIgnoresOrderAndMatchesHashCode() {
        val cab = CombinedContext(CombinedContext(Item(c, 3), Item(a, 1)), Item(b, 2))

        assertEquals(abc, cab)
        assertEquals(abc.hashCode(), cab.hashCode())
        assertNotEquals(abc, abc.left)
        assertNotEquals(abc, CombinedContext(abc.left, Item(c, 4)))
    }

    @Test
    fun toStringListsOldestFirst() {
        assertEquals("[a1, b2, c3]", abc.toString())
    }
}
