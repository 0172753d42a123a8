/*
 * Wraps a delegate Provider so its get runs at most once per wrapper. Double-checked locking on
 * the volatile cachedValue, compared by identity with the private UNINITIALIZED sentinel, lets
 * later calls skip the lock, and the delegate is dropped after the first result. of returns an
 * existing MemoizedProvider unchanged instead of wrapping it again.
 */
package di.scope;

import javax.inject.Provider;

/**
 * A {@link Provider} that obtains its value from a delegate once and caches it.
 */
public final class MemoizedProvider implements Provider {
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider delegate;
  private volatile Object cachedValue = UNINITIALIZED;

  private MemoizedProvider(Provider delegate) {
    this.delegate = delegate;
  }

  public static Provider of(Provider delegate) {
    Preconditions.checkNotNull(delegate);
    return (delegate instanceof MemoizedProvider) ? delegate : new MemoizedProvider(delegate);
  }

  @Override
  public Object get() {
    Object value = cachedValue;
    if (value == UNINITIALIZED) {
      synchronized (this) {
        value = cachedValue;
        if (value == UNINITIALIZED) {
          value = delegate.get();
          // If delegate.get re-entered get on this instance and stored a value first, checkResult
          // throws unless both results are the same object.
          cachedValue = checkResult(cachedValue, value);
          delegate = null;
        }
      }
    }
    return value;
  }

  public static Object checkResult(Object cached, Object result) {
    if (!(cached == UNINITIALIZED || cached == result)) {
      throw new IllegalStateException(
          "Scoped provider was invoked recursively returning different results: "
              + cached
              + " & "
              + result
              + ". This is likely due to a circular dependency.");
    }

    return result;
  }
}
