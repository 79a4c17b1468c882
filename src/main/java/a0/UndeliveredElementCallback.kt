package a0

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

// Passes the exception from UndeliveredElement.callCatchingException, if any, on to
// handleCoroutineException with the context.
class UndeliveredElementCallback(@JvmField val onUndeliveredElement: ((Any?) -> Any?)?, @JvmField val element: Any?, @JvmField val context: CoroutineContext) : kotlin.jvm.internal.Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The cause argument is ignored; only a non-null result from callCatchingException reaches
     * handleCoroutineException.
     */
    @OptIn(InternalCoroutinesApi::class)
    override fun invoke(cause: Any?) { UndeliveredElement.callCatchingException(onUndeliveredElement, element, null)?.let { handleCoroutineException(context, it) } }
}
