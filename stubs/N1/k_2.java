package N1;

/**
 * Stand-in for Kotlin's Result: a value is a success unless it is an a_2, the failure.
 */
public final class k_2 {
    private k_2() {
    }

    /**
     * Returns the Throwable of a failure value, else null.
     */
    public static Throwable b(Object value) {
        return value instanceof a_2 ? ((a_2) value).a : null;
    }

    /**
     * A failed result, holding its Throwable.
     */
    public static final class a_2 {
        public final Throwable a;

        public a_2(Throwable exception) {
            this.a = exception;
        }
    }
}
