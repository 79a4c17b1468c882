package a0

import V.t_2

// Passes the exception from a_2.a, if any, on to t_2.e with the context f.
class o_2(@JvmField val d: O.l_2?, @JvmField val e: Any?, @JvmField val f: G.i_2<*>) : kotlin.jvm.internal.Lambda<Any?>(1), O.l_2 {
    /**
     * The cause argument is ignored; only a non-null result from a_2.a reaches t_2.e.
     */
    override fun invoke(cause: Any?) { a_2.a(d, e, null)?.let { t_2.e(f, it) } }
}
