package O

// Two-argument function type that x_2 implements, so a caller can fold with it.
typealias p_2 = (Any?, Any?) -> Any?
