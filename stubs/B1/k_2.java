package B1;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's method channel: a named channel on a messenger, with one
 * handler for its calls.
 */
public class k_2 {
    private final b_2 messenger;
    private final String name;

    public k_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name      = name;
    }

    /**
     * Sets the channel's handler, or clears it when handler is null.
     */
    public void e(c_2 handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /**
     * Handles a channel's method calls.
     */
    public interface c_2 {
        void t(j_2 call, d_2 result);
    }

    /**
     * The reply to one call: a(value) on success, b(code, message, details) on error, c() when the
     * method is not implemented.
     */
    public interface d_2 {
        void a(Object value);

        void b(String code, String message, Object details);

        void c();
    }

    /**
     * Stand-in for the engine's messenger: routes a call for a channel name to the handler set on
     * it. As the engine does, a channel without a handler replies not implemented, and an exception
     * the handler throws replies error.
     */
    public static class b_2 {
        private final Map<String, c_2> handlers = new HashMap<>();

        /**
         * Calls the handler at once, on the caller's thread, with unencoded values. The engine
         * encodes them with the channel's codec and delivers them on the platform thread.
         */
        public void a(String name, j_2 call, d_2 result) {
            c_2 handler = handlers.get(name);
            if (handler == null) {
                result.c();
                return;
            }
            try {
                handler.t(call, result);
            } catch (RuntimeException e) {
                result.b("error", e.getMessage(), null);
            }
        }
    }
}
