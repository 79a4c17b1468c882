package a0

import V.F_2
import V.G_2
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

// Binary min-heap of F_2 nodes; every node keeps its own index in e.
open class y_2 {
    @JvmField var a: Array<F_2?>? = null
    @Volatile private var _size = 0
    /**
     * A full array doubles (4, 8, 16 slots) before the node is stored at the end and sifted up.
     */
    fun a(node: F_2) {
        node.d(this as G_2)
        var arr = a
        if (arr == null) arr = arrayOfNulls<F_2>(4).also { a = it }
        else if (_size >= arr.size) arr = arr.copyOf(_size * 2).also { a = it }
        val i = _size++
        arr[i] = node; node.e = i; c(i)
    }
    /**
     * Removes and returns the node at index, which must be below the current size; its stored
     * index becomes -1.
     */
    fun b(index: Int): F_2 {
        val a = this.a!!
        val node = a[index]!!
        _size--
        if (index < _size) {
            // Move the last node into the gap, then sift it up or down
            d(index, _size)
            val parent = (index - 1).ushr(1)
            // A moved node smaller than its parent can only need to go up, never down.
            if (index > 0 && a[index]!!.compareTo(a[parent]!!) < 0) { d(index, parent); c(parent) }
            else {
                var i = index; var c = a[i]!!
                while (true) {
                    val L = (i shl 1) + 1; if (L >= _size) break
                    val R = L + 1
                    // Picks the smaller child; on a tie the left child wins.
                    val m = if (R < _size && a[R]!!.compareTo(a[L]!!) < 0) R else L
                    if (c.compareTo(a[m]!!) <= 0) break
                    d(i, m); i = m; c = a[i]!!
                }
            }
        }
        node.d(null); node.e = -1; a[_size] = null
        return node
    }
    fun c(index: Int) {
        var i = index; val a = this.a!!
        while (i > 0) {
            val parent = (i - 1).ushr(1)
            if (a[parent]!!.compareTo(a[i]!!) <= 0) break
            d(i, parent); i = parent
        }
    }
    /**
     * Swaps two slots and rewrites both nodes' e, so every node's e keeps matching its slot.
     */
    fun d(i: Int, j: Int) { val a = this.a!!; val ti = a[i]!!; val tj = a[j]!!; a[j] = ti; a[i] = tj; ti.e = j; tj.e = i }

    companion object {
        /**
         * newUpdater requires _size to be a volatile Int field, which is why it is declared that
         * way.
         */
        @JvmField val b: AtomicIntegerFieldUpdater<y_2> = AtomicIntegerFieldUpdater.newUpdater(y_2::class.java, "_size")
    }
}
