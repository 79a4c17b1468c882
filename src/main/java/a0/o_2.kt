package a0

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

// Passes the exception from a_2.a, if any, on to handleCoroutineException with the context f.
class o_2(@JvmField val d: ((Any?) -> Any?)?, @JvmField val e: Any?, @JvmField val f: CoroutineContext) : kotlin.jvm.internal.Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The cause argument is ignored; only a non-null result from a_2.a reaches handleCoroutineException.
     */
    @OptIn(InternalCoroutinesApi::class)
    override fun invoke(cause: Any?) { a_2.a(d, e, null)?.let { handleCoroutineException(f, it) } }
}
