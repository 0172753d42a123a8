/*
 * Adds a success hook and a result getter, each taking the context.
 */
package app.result;

import P1.g_2;

public interface ResultCallback extends g_2.b_2 {
    void onSuccess(g_2 context, Object result);

    Object getResult(g_2 context);
}
