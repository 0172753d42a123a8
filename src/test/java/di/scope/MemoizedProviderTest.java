/*
 * Covers MemoizedProvider.of: a single delegate call even when it yields null, no rewrapping,
 * refusal of null, and a failure on reentrant gets.
 */
package di.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Provider;
import org.junit.Test;

public class MemoizedProviderTest {
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    public void callsDelegateOnceAndKeepsNull() {
        Provider<?> memoized = MemoizedProvider.of(() -> {
            calls.incrementAndGet();
            return null;
        });

        assertNull(memoized.get());
        assertNull(memoized.get());
        assertEquals(1, calls.get());
        assertSame(memoized, MemoizedProvider.of(memoized));
    }

    @Test(expected = NullPointerException.class)
    public void nullDelegateIsRefused() {
        MemoizedProvider.of(null);
    }

    @Test(expected = IllegalStateException.class)
    public void recursiveDifferentResultThrows() {
        Provider<?>[] memoized = new Provider<?>[1];
        // The first get runs the delegate, whose nested get runs it again and returns inner; the
        // outer call then yields innerouter, which differs from inner, so IllegalStateException.
        memoized[0] = MemoizedProvider.of(() -> calls.getAndIncrement() == 0 ? memoized[0].get() + "outer" : "inner");

        memoized[0].get();
    }
}
