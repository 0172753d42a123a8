/*
 * Immutable cause and handled flag; handled ends up true only for handled true with bit 0 of the
 * mask clear, so mask 2 keeps it and mask 3 drops it.
 */
package app.result;

/**
 * A failure, holding its Throwable and whether it was handled.
 */
public final class FailedResult {
    public final Throwable cause;
    public final boolean handled;

    /**
     * Bit 0 of defaultsMask set means handled was omitted, and it is false; the marker is unused.
     */
    public FailedResult(Throwable cause, boolean handled, int defaultsMask, Object marker) {
        this.cause   = cause;
        this.handled = (defaultsMask & 1) == 0 && handled;
    }
}
