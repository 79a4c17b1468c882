/*
 * Folds over coroutine context elements, chosen by kind: count the ThreadContextElement entries,
 * keep the first one found, or return the accumulator unchanged.
 */
package a0

import kotlinx.coroutines.ThreadContextElement

/**
 * The three shared instances below cover kind = 0, 1 and 2; any kind other than 0 or 1 returns acc
 * unchanged.
 */
class ContextElementFold(arity: Int, @JvmField val kind: Int) : kotlin.jvm.internal.Lambda<Any?>(arity), (Any?, Any?) -> Any? {
    companion object {
        @JvmField val countAll = ContextElementFold(2, 0)
        @JvmField val findOne = ContextElementFold(2, 1)
        @JvmField val passThrough = ContextElementFold(2, 2)
    }
    /**
     * Trace of kind 0 folding [x, a, 5, b] from 0: at a the 0 becomes a itself. At b the
     * accumulator is no Int, so count defaults to 1 and the result is 2.
     */
    override fun invoke(acc: Any?, elem: Any?): Any? = when (kind) {
        // Counts ThreadContextElement elements starting from 1; a count of 0 yields the element itself
        0 -> if (elem is ThreadContextElement<*>) when (val count = acc as? Int ?: 1) { 0 -> elem; else -> count + 1 } else acc
        // Keeps the first ThreadContextElement found
        1 -> acc as ThreadContextElement<*>? ?: (elem as? ThreadContextElement<*>)
        else -> acc
    }
}
