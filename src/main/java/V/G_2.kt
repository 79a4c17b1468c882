package V

import a0.y_2

// The concrete heap that callers create; y_2.a casts itself to it so that a node learns its heap.
open class G_2 : y_2()
