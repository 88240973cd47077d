// Host stand-in for Flutter's io.flutter.plugin.common.MethodCall. Only the members MainActivity
// calls.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A method name with its arguments, as the Dart side sends it (arguments: a Map or null).
 */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
