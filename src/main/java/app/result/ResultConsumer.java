package app.result;

/**
 * Takes a result; ResultUtils.wrapFailure is handed one.
 */
public interface ResultConsumer {
}
