package G

// The context that o_2 carries in f and hands on to t_2.e.
open class i_2<T>
