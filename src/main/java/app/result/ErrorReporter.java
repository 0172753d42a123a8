/*
 * Uninstantiable holder of report; for a thread with no handler set, getUncaughtExceptionHandler
 * returns its ThreadGroup, which then receives the error.
 */
package app.result;

import P1.g_2;

final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Hands the error to the current thread's uncaught-exception handler, as an error that no task
     * of the context took care of.
     */
    static void report(g_2 context, Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
