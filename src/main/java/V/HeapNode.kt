package V

import a0.MinHeap

// A node of the MinHeap; the subclass says the order through compareTo.
abstract class HeapNode : Comparable<HeapNode> {
    // This node's slot in its heap, -1 while it is in none.
    @JvmField var index: Int = -1
    // The heap that holds this node, null once removed.
    var heap: MinHeap? = null
}
