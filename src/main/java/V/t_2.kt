package V

import G.i_2

object t_2 {
    // Hands an exception that no caller can take to the current thread's uncaught-exception handler.
    @JvmStatic fun e(context: i_2<*>, exception: Throwable) {
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
    }
}
