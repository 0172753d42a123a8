package B1;

import java.util.Map;

/**
 * Stand-in for the Flutter engine's method call: a is the method name, a(key) one argument of the
 * argument map.
 */
public final class j_2 {
    public final String a;
    /**
     * Only a Map is held here, whereas Flutter's MethodCall also accepts other argument objects.
     */
    private final Map<?, ?> arguments;

    public j_2(String method, Map<?, ?> arguments) {
        this.a         = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
