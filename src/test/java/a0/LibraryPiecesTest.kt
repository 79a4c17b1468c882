package a0

import V.F_2
import V.G_2
import kotlinx.coroutines.ThreadContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The heap, the context folds and the undelivered-element callback. */
class LibraryPiecesTest {
    private class Node(val key: Int) : F_2() {
        override fun compareTo(other: F_2) = key.compareTo((other as Node).key)
    }

    private class Element : ThreadContextElement<Unit>, CoroutineContext.Key<Element> {
        override val key: CoroutineContext.Key<*> get() = this
        override fun updateThreadContext(context: CoroutineContext) {}
        override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) {}
    }

    private fun G_2.assertIndexesCurrent(size: Int) {
        for (i in 0 until size) assertEquals(i, a!![i]!!.e)
    }

    @Test fun heapGivesNodesBackInAscendingOrderAndKeepsEveryIndex() {
        val heap = G_2()
        val nodes = listOf(7, 3, 9, 1, 8, 2, 6).map { Node(it) }
        nodes.forEach { heap.a(it); assertSame(heap, it.heap) }
        heap.assertIndexesCurrent(nodes.size)
        val out = (nodes.indices).map { heap.b(0) as Node }
        assertEquals(listOf(1, 2, 3, 6, 7, 8, 9), out.map { it.key })
        out.forEach { assertEquals(-1, it.e); assertNull(it.heap) }
    }

    @Test fun removingAMiddleNodeSiftsTheReplacementUp() {
        // Heap array [1, 10, 2, 11, 12, 3, 4]: the last node (4) replaces 11 below parent 10.
        val heap = G_2()
        listOf(1, 10, 2, 11, 12, 3, 4).forEach { heap.a(Node(it)) }
        val removed = heap.b(3) as Node
        assertEquals(11, removed.key)
        assertEquals(4, (heap.a!![1] as Node).key)
        heap.assertIndexesCurrent(6)
        assertEquals(listOf(1, 2, 3, 4, 10, 12), (0 until 6).map { (heap.b(0) as Node).key })
    }

    @Test fun foldsCountFindAndPassThrough() {
        val a = Element()
        val b = Element()
        val elements = listOf("x", a, 5, b)
        assertEquals(0, listOf("x", 5).fold(0 as Any?, x_2.e))
        assertSame(a, listOf("x", a).fold(0 as Any?, x_2.e))
        assertEquals(2, elements.fold(0 as Any?, x_2.e))
        assertSame(a, elements.fold(null as Any?, x_2.f))
        assertNull(listOf("x", 5).fold(null as Any?, x_2.f))
        assertEquals("acc", elements.fold("acc" as Any?, x_2.g))
    }

    @Test fun undeliveredElementHandlerFailureReachesUncaughtHandler() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val seen = mutableListOf<Throwable>()
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> seen += e }
        try {
            val failure = IllegalStateException("handler failed")
            val handled = mutableListOf<Any?>()
            o_2({ element -> handled += element; throw failure }, "elem", EmptyCoroutineContext).invoke(null)
            assertEquals(listOf<Any?>("elem"), handled)
            assertEquals(listOf<Throwable>(failure), seen)

            o_2({ element -> handled += element }, "quiet", EmptyCoroutineContext).invoke(null)
            assertEquals(listOf<Any?>("elem", "quiet"), handled)
            assertEquals(1, seen.size)
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }
}
