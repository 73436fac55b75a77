/*
 * Checks two toArray overloads against collections whose claimed size may disagree with their
 * iterator. The untyped form must return exactly the iterated items, and the shared EMPTY array
 * when there are none. The typed form must fill the caller's array when the items fit, null the
 * slot after the last item, or else return a new array of the same component type.
 */
package app.collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    /** A collection whose size claims one count while its iterator yields the items given. */
    private fun claimed(size: Int, vararg items: Any) = object : AbstractCollection<Any?>() {
        override val size = size
        override fun iterator() = items.iterator()
    }

    @Test
    fun arrayHoldsWhatTheIteratorYields() {
        assertSame(EMPTY, toArray(emptyList<Any>()))
        assertSame(EMPTY, toArray(claimed(2)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), toArray(listOf(1, 2, 3)))
        // The iterator wins in both directions: fewer items than the claimed size shrink the
        // result, and more items grow it.
        assertArrayEquals(arrayOf<Any?>(1), toArray(claimed(3, 1)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4), toArray(claimed(2, 1, 2, 3, 4)))
    }

    @Test
    fun typedArrayReusesOrReplacesTheCallersArray() {
        val empty = arrayOf<String?>("x", "y")
        assertSame(empty, toArray(emptyList<String>(), empty))
        assertNull(empty[0])

        val large = arrayOf<String?>("w", "x", "y", "z")
        assertSame(large, toArray(listOf("a", "b"), large))
        // Only slot 2 is nulled and "z" in slot 3 stays, so a single null marks the end of the
        // items.
        assertArrayEquals(arrayOf("a", "b", null, "z"), large)

        val small = arrayOfNulls<String>(1)
        val replaced = toArray(listOf("a", "b"), small)
        assertNotSame(small, replaced)
        assertEquals(String::class.java, replaced.javaClass.componentType)
        assertArrayEquals(arrayOf("a", "b"), replaced)

        assertArrayEquals(arrayOf<Any?>(1), toArray(claimed(3, 1), arrayOfNulls<Any>(0)))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), toArray(claimed(2, 1, 2, 3), arrayOfNulls<Any>(0)))
    }
}
