/*
 * Holds the construction context for subclasses through getContext; handleError is the hook a
 * subclass overrides, returning true to claim an error.
 */
package app.result;

import P1.g_2;

/**
 * A task bound to a coroutine context. handleError says whether the task took care of an error;
 * the base task takes care of none.
 */
class BaseCallTask {
    private final g_2 context;

    BaseCallTask(g_2 context, boolean handlesErrors, boolean flag) {
        this.context = context;
    }

    protected g_2 getContext() {
        return context;
    }

    protected boolean handleError(Throwable error) {
        return false;
    }
}
