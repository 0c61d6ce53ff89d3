/*
 * Copies a collection's elements into an array by walking its iterator rather than trusting size
 * alone: the array starts at size, is trimmed if the iterator ends early and grows if it yields
 * more. The typed overload fills the caller's array when it is big enough, else a new array of its
 * component type.
 */
package app.util.collections

private val EMPTY_ARRAY = arrayOfNulls<Any>(0)


fun Collection<*>.toArray(): Array<Any?> {
    val size = this.size
    // An empty collection shares one zero-length array instead of allocating a new one.
    if (size == 0) return EMPTY_ARRAY
    val it = iterator()
    if (!it.hasNext()) return EMPTY_ARRAY

    var objects = arrayOfNulls<Any?>(size)
    var i = 0
    do {
        objects[i++] = it.next()
        if (i >= objects.size) {
            if (!it.hasNext()) return objects
            // grow by half, capped just below Int.MAX_VALUE
            val newSize = (3 * i + 1).ushr(1)
            // Example: i = 10 gives (31 ushr 1) = 15; once newSize is no longer above i,
            // 2147483645 is used, and an i already at that cap throws OutOfMemoryError.
            val grow = if (newSize > i) (newSize) else ((2147483645).let { if (i >= it) throw OutOfMemoryError() else it })
            objects = objects.copyOf(grow)
        } else if (!it.hasNext()) {
            return objects.copyOf(i)
        }
    } while (true)
}

@Suppress("UNCHECKED_CAST")
fun <T> Collection<*>.toArray(array: Array<T?>?): Array<T?> {
    if (array == null) throw NullPointerException()
    val target = array
    val size = this.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
        return array
    }

    val it = iterator()
    if (!it.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }

    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    var i = 0
    do {
        result[i++] = it.next() as T?
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow by half, capped just below Int.MAX_VALUE
            val newSize = (3 * i + 1).ushr(1)
            val grow = if (newSize > i) (newSize) else ((2147483645).let { if (i >= it) throw OutOfMemoryError() else it })

            result = result.copyOf(grow)
        } else if (!it.hasNext()) {
            // When the caller's array was used and is longer than the count, a null written right
            // after the last element marks the end; a new array is instead trimmed to i.
            return if (result === target) {
                result[i] = null
                result
            } else {
                result.copyOf(i)
            }
        }
    } while (true)
}
