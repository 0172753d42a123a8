package W1;

/**
 * Stand-in for Kotlin's one-argument function type, as a result mapper.
 */
public interface l_2 {
}
