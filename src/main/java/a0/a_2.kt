package a0

object a_2 {
    /**
     * Runs the handler d on the element e. Returns the exception that the handler threw (added to
     * the given exception as suppressed when one is given), else the given exception.
     */
    @JvmStatic fun a(d: ((Any?) -> Any?)?, e: Any?, exception: Throwable?): Throwable? {
        try {
            d?.invoke(e)
        } catch (thrown: Throwable) {
            exception?.addSuppressed(thrown)
            return thrown
        }
        return exception
    }
}
