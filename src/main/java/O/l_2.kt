package O

// One-argument function type: o_2 implements it and a_2.a calls it.
typealias l_2 = (Any?) -> Any?
