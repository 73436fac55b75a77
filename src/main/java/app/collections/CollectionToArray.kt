/*
 * Copies a collection's elements into an array by walking its iterator rather than trusting size,
 * so the result holds exactly the elements iterated even if that count differs from size. The
 * first function returns a new Object array; the second fills the caller's typed array or a new
 * array of the same component type.
 */
@file:JvmName("CollectionToArray")

package app.collections

import java.util.Arrays

/**
 * Shared zero-length result returned whenever nothing is iterated, so an empty collection
 * allocates no array.
 */
@JvmField
val EMPTY: Array<Any?> = arrayOf()

fun toArray(collection: Collection<*>): Array<Any?> {
    var size = collection.size
    if (size != 0) {
        val it = collection.iterator()
        if (it.hasNext()) {
            var r = arrayOfNulls<Any>(size)
            var i = 0
            while (true) {
                r[i++] = it.next()
                if (i >= r.size) {
                    if (!it.hasNext()) {
                        return r
                    } else {
                        // Grows by about half, for example i = 10 gives (10*3+1) ushr 1 = 15; ushr
                        // keeps an overflowed product non-negative.
                        size = i * 3 + 1 ushr 1
                        // If growth overflowed or did not increase the size, clamp to
                        // Int.MAX_VALUE - 2, or throw when the array is already that large.
                        if (size <= i) {
                            if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                            size = Int.MAX_VALUE - 2
                        }
                        r = Arrays.copyOf(r, size)
                    }
                } else if (!it.hasNext()) {
                    return Arrays.copyOf(r, i)
                }
            }
        }
    }
    return EMPTY
}

fun <T> toArray(collection: Collection<*>, array: Array<T?>): Array<T?> {
    var size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST") var r = when {
        size <= array.size -> array
        else -> java.lang.reflect.Array.newInstance(
            array::class.java.componentType, size
        ) as Array<T?>
    }
    var i = 0
    while (true) {
        r[i++] = it.next() as T?
        if (i >= r.size) {
            if (!it.hasNext()) {
                return r
            } else {
                size = i * 3 + 1 ushr 1
                if (size <= i) {
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    size = Int.MAX_VALUE - 2
                }
                r = Arrays.copyOf(r, size)
            }
        } else if (!it.hasNext()) {
            // The slot after the last element is nulled only when the caller's array was used and
            // not filled; a grown or reflectively created array is trimmed to i instead.
            if (r == array) {
                array[i] = null // null-terminate
                return array
            }

            return r.copyOf(i)
        }
    }
}
