/*
 * Passes true as BaseCallTask's second argument and reports each error to ErrorReporter, returning
 * true.
 */
package app.result;

import P1.g_2;

class ErrorHandlingTask extends BaseCallTask {
    public ErrorHandlingTask(g_2 context, boolean flag) {
        super(context, true, flag);
    }

    @Override 
    protected boolean handleError(Throwable error) {
        ErrorReporter.report(getContext(), error);
        return true;
    }
}
