package app.result;

public abstract class ResultUtils {
    /**
     * Only bit 0 of defaultsMask is read; when set, the success value passes through unwrapped.
     */
    public static Object mapResultWithDefault(Object obj, W1.l_2 resultMapper, int defaultsMask, Object marker) {
        // Bit 0 set means the mapper argument was omitted.
        if ((defaultsMask & 1) != 0) {
            resultMapper = null;
        }

        return mapResult(obj, resultMapper);
    }

    // Wraps a success value together with its mapper, or a failure into a FailedResult.
    public static final Object mapResult(Object obj, W1.l_2 resultMapper) {
        Throwable error = N1.k_2.b(obj);

        if (error == null) {

            if (resultMapper != null)
                obj = new MappedResult(obj, resultMapper);
        } else {
            obj = new FailedResult(error, false, 2, null);
        }

        return obj;
    }

    /**
     * Unlike mapResult, a success value is always returned as is.
     */
    public static final Object wrapFailure(Object obj, ResultConsumer consumer) {
        Throwable error = N1.k_2.b(obj);

        if (error != null)
            obj = new FailedResult(error, false, 2, null);

        return obj;
    }
}
