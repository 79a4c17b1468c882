/*
 * Keeps HeapNode objects in an array-backed binary min-heap ordered by compareTo, with the
 * children of slot i at 2i+1 and 2i+2. Every move goes through swap, so a node's index always
 * names its slot and removeAt can take any node by that index. Only add creates or grows the
 * array; removeAt and siftUpFrom expect it to exist.
 */
package a0

import V.HeapNode
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

// Binary min-heap of HeapNode nodes; every node keeps its own index.
open class MinHeap {
    /**
     * Slots below the size hold nodes; later slots are null.
     */
    @JvmField var array: Array<HeapNode?>? = null
    @Volatile private var _size = 0
    /**
     * A full array doubles (4, 8, 16 slots) before the node is stored at the end and sifted up.
     */
    fun add(node: HeapNode) {
        node.heap = this
        var arr = array
        if (arr == null) arr = arrayOfNulls<HeapNode>(4).also { array = it }
        else if (_size >= arr.size) arr = arr.copyOf(_size * 2).also { array = it }
        // The new node takes the slot equal to the old size.
        val i = _size++
        arr[i] = node; node.index = i; siftUpFrom(i)
    }
    /**
     * Removes and returns the node at index, which must be below the current size; its stored
     * index becomes -1.
     */
    fun removeAt(index: Int): HeapNode {
        val array = this.array!!
        val node = array[index]!!
        _size--
        if (index < _size) {
            // Move the last node into the gap, then sift it up or down
            swap(index, _size)
            // For index 0 this shift gives Int.MAX_VALUE, hence the index > 0 test below. Removing
            // slot 3 of [1, 10, 2, 11, 12, 3, 4] puts 4 there. Its parent slot 1 holds 10, so 4
            // swaps up and stops under 1.
            val parent = (index - 1).ushr(1)
            // A moved node smaller than its parent can only need to go up, never down.
            if (index > 0 && array[index]!!.compareTo(array[parent]!!) < 0) { swap(index, parent); siftUpFrom(parent) }
            else {
                var i = index; var moved = array[i]!!
                while (true) {
                    val left = (i shl 1) + 1; if (left >= _size) break
                    val right = left + 1
                    // Picks the smaller child; on a tie the left child wins.
                    val smaller = if (right < _size && array[right]!!.compareTo(array[left]!!) < 0) right else left
                    // Equal keys stop the sink.
                    if (moved.compareTo(array[smaller]!!) <= 0) break
                    swap(i, smaller); i = smaller; moved = array[i]!!
                }
            }
        }
        // The last slot now holds the removed node, so it is cleared.
        node.heap = null; node.index = -1; array[_size] = null
        return node
    }
    fun siftUpFrom(index: Int) {
        var i = index; val array = this.array!!
        while (i > 0) {
            val parent = (i - 1).ushr(1)
            if (array[parent]!!.compareTo(array[i]!!) <= 0) break
            swap(i, parent); i = parent
        }
    }
    /**
     * Swaps two slots and rewrites both nodes' index, so every node's index keeps matching its slot.
     */
    fun swap(i: Int, j: Int) { val array = this.array!!; val ti = array[i]!!; val tj = array[j]!!; array[j] = ti; array[i] = tj; ti.index = j; tj.index = i }

    companion object {
        /**
         * newUpdater requires _size to be a volatile Int field, which is why it is declared that
         * way.
         */
        @JvmField val sizeUpdater: AtomicIntegerFieldUpdater<MinHeap> = AtomicIntegerFieldUpdater.newUpdater(MinHeap::class.java, "_size")
    }
}
