// Host stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: no binary codec, it keeps
// each channel's handler and passes the Dart side's calls to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Links channel names on the platform side to the Dart side.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Sends a call from the Dart side to the channel's handler on this thread (the platform
     * thread). A channel with no handler answers notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
