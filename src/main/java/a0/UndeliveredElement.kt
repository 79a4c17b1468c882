/*
 * Runs an element's undelivery handler and turns any exception it throws into a returned value
 * instead of letting it propagate.
 */
package a0

object UndeliveredElement {
    /**
     * Runs the handler on the element. Returns the exception that the handler threw (added to
     * the given exception as suppressed when one is given), else the given exception.
     */
    @JvmStatic fun callCatchingException(handler: ((Any?) -> Any?)?, element: Any?, exception: Throwable?): Throwable? {
        try {
            // A null handler throws nothing.
            handler?.invoke(element)
        } catch (thrown: Throwable) {
            exception?.addSuppressed(thrown)
            return thrown
        }
        return exception
    }
}
