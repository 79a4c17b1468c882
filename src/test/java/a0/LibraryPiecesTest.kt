/*
 * Plain JUnit tests for MinHeap, the three ContextElementFold instances and
 * UndeliveredElementCallback. Test-only Node and Element types supply the ordering and a context
 * element. A helper checks that every node's index matches its slot after each change.
 */
package a0

import V.HeapNode
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The heap, the context folds and the undelivered-element callback. */
class LibraryPiecesTest {
    /**
     * Orders by key. compareTo casts, so only Node instances can share a heap here.
     */
    private class Node(val key: Int) : HeapNode() {
        override fun compareTo(other: HeapNode) = key.compareTo((other as Node).key)
    }

    /**
     * Serves as its own key, so each instance is a distinct context element.
     */
    private class Element : ThreadContextElement<Unit>, CoroutineContext.Key<Element> {
        override val key: CoroutineContext.Key<*> get() = this
        override fun updateThreadContext(context: CoroutineContext) {}
        override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) {}
    }

    private fun MinHeap.assertIndexesCurrent(size: Int) {
        for (i in 0 until size) assertEquals(i, array!![i]!!.index)
    }

    @Test fun heapGivesNodesBackInAscendingOrderAndKeepsEveryIndex() {
        val heap = MinHeap()
        val nodes = listOf(7, 3, 9, 1, 8, 2, 6).map { Node(it) }
        nodes.forEach { heap.add(it); assertSame(heap, it.heap) }
        heap.assertIndexesCurrent(nodes.size)
        // Removing the root seven times drains the heap smallest first.
        val out = (nodes.indices).map { heap.removeAt(0) as Node }
        assertEquals(listOf(1, 2, 3, 6, 7, 8, 9), out.map { it.key })
        out.forEach { assertEquals(-1, it.index); assertNull(it.heap) }
    }

    @Test fun removingAMiddleNodeSiftsTheReplacementUp() {
        // Heap array [1, 10, 2, 11, 12, 3, 4]: the last node (4) replaces 11 below parent 10.
        val heap = MinHeap()
        listOf(1, 10, 2, 11, 12, 3, 4).forEach { heap.add(Node(it)) }
        val removed = heap.removeAt(3) as Node
        assertEquals(11, removed.key)
        // After the swap up, slot 1 holds 4 and slot 3 holds 10.
        assertEquals(4, (heap.array!![1] as Node).key)
        heap.assertIndexesCurrent(6)
        assertEquals(listOf(1, 2, 3, 4, 10, 12), (0 until 6).map { (heap.removeAt(0) as Node).key })
    }

    @Test fun foldsCountFindAndPassThrough() {
        val a = Element()
        val b = Element()
        val elements = listOf("x", a, 5, b)
        // With no context elements, the count stays at the starting 0.
        assertEquals(0, listOf("x", 5).fold(0 as Any?, ContextElementFold.countAll))
        assertSame(a, listOf("x", a).fold(0 as Any?, ContextElementFold.countAll))
        // The 0 becomes a at a. At b the accumulator is no Int, so counting restarts at 1 and
        // gives 2.
        assertEquals(2, elements.fold(0 as Any?, ContextElementFold.countAll))
        // The first element found is kept and b is never taken.
        assertSame(a, elements.fold(null as Any?, ContextElementFold.findOne))
        assertNull(listOf("x", 5).fold(null as Any?, ContextElementFold.findOne))
        assertEquals("acc", elements.fold("acc" as Any?, ContextElementFold.passThrough))
    }

    @Test fun undeliveredElementHandlerFailureReachesUncaughtHandler() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val seen = mutableListOf<Throwable>()
        // EmptyCoroutineContext has no CoroutineExceptionHandler. The test expects
        // handleCoroutineException to end at this thread's uncaught handler.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> seen += e }
        try {
            val failure = IllegalStateException("handler failed")
            val handled = mutableListOf<Any?>()
            UndeliveredElementCallback({ element -> handled += element; throw failure }, "elem", EmptyCoroutineContext).invoke(null)
            assertEquals(listOf<Any?>("elem"), handled)
            assertEquals(listOf<Throwable>(failure), seen)

            // A handler that returns normally leaves nothing to report, so seen keeps one entry.
            UndeliveredElementCallback({ element -> handled += element }, "quiet", EmptyCoroutineContext).invoke(null)
            assertEquals(listOf<Any?>("elem", "quiet"), handled)
            assertEquals(1, seen.size)
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }
}
