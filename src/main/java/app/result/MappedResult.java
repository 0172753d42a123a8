/*
 * Immutable pairing; both public final fields are set once, straight from the constructor's
 * arguments.
 */
package app.result;

/**
 * A success value kept together with the mapper that goes with it.
 */
public final class MappedResult {
    public final Object value;
    public final W1.l_2 mapper;

    public MappedResult(Object value, W1.l_2 mapper) {
        this.value  = value;
        this.mapper = mapper;
    }
}
