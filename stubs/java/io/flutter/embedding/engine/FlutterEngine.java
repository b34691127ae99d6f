/*
 * Stand-in for the Flutter engine, which is not rebuilt here: it keeps the method-channel handlers
 * by channel name and hands each call from the Dart side to its channel's handler.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.MethodResult;

public final class FlutterEngine {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public void send(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
