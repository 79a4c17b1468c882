package V

// A node of the y_2 heap; the subclass says the order through compareTo.
abstract class F_2 : Comparable<F_2> {
    // This node's slot in its heap, -1 while it is in none.
    @JvmField var e: Int = -1
    // The heap that holds this node, null once removed.
    var heap: G_2? = null
        private set

    fun d(heap: G_2?) { this.heap = heap }
}
