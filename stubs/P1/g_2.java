package P1;

/**
 * Stand-in for Kotlin's coroutine context; b_2 is one element of it.
 */
public interface g_2 {
    /**
     * Empty here, unlike Kotlin's CoroutineContext.Element, which has a key.
     */
    interface b_2 {
    }
}
