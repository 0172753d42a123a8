/*
 * Checks how ResultUtils sorts values: a plain value is paired with its mapper or passed through,
 * and a k_2.a_2 built around a Throwable becomes a FailedResult holding it; ErrorHandlingTask must
 * report to the thread's handler and claim the error.
 */
package app.result;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import N1.k_2;
import P1.g_2;
import W1.l_2;
import org.junit.Test;

public class ResultsTest {
    private final l_2 mapper = new l_2() {};
    private final RuntimeException error = new RuntimeException("failed");

    @Test
    public void successIsWrappedWithItsMapperUnlessMaskDropsIt() {
        MappedResult mapped = (MappedResult) ResultUtils.mapResult("value", mapper);
        assertSame("value", mapped.value);
        assertSame(mapper, mapped.mapper);

        // Mask 1 returns the bare value, without the mapper.
        assertSame("value", ResultUtils.mapResultWithDefault("value", mapper, 1, null));
        // A success passes through wrapFailure unchanged, even with null as its second argument.
        assertSame("value", ResultUtils.wrapFailure("value", null));
    }

    @Test
    public void failureBecomesFailedResultHoldingItsThrowable() {
        Object failure = new k_2.a_2(error);

        assertSame(error, ((FailedResult) ResultUtils.mapResultWithDefault(failure, mapper, 0, null)).cause);
        assertSame(error, ((FailedResult) ResultUtils.wrapFailure(failure, null)).cause);
    }

    @Test
    public void errorHandlingTaskReportsToUncaughtHandler() {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        Throwable[] reported = new Throwable[1];
        thread.setUncaughtExceptionHandler((t, e) -> reported[0] = e);
        // The previous handler is restored in finally, so a failed assertion does not leave the
        // recorder on this thread for later tests.
        try {
            assertTrue(new ErrorHandlingTask(new g_2() {}, false).handleError(error));
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
        assertSame(error, reported[0]);
    }
}
