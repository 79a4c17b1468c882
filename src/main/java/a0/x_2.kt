package a0

import kotlinx.coroutines.ThreadContextElement

/**
 * The three shared instances below cover d = 0, 1 and 2; any d other than 0 or 1 returns acc
 * unchanged.
 */
class x_2(arity: Int, @JvmField val d: Int) : kotlin.jvm.internal.Lambda<Any?>(arity), (Any?, Any?) -> Any? {
    companion object {
        @JvmField val e = x_2(2, 0)
        @JvmField val f = x_2(2, 1)
        @JvmField val g = x_2(2, 2)
    }
    override fun invoke(acc: Any?, elem: Any?): Any? = when (d) {
        // Counts ThreadContextElement elements starting from 1; a count of 0 yields the element itself
        0 -> if (elem is ThreadContextElement<*>) when (val count = acc as? Int ?: 1) { 0 -> elem; else -> count + 1 } else acc
        // Keeps the first ThreadContextElement found
        1 -> acc as ThreadContextElement<*>? ?: (elem as? ThreadContextElement<*>)
        else -> acc
    }
}
