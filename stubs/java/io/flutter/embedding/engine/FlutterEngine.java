/*
 * Stand-in for the Flutter engine, which is not rebuilt here: it keeps the method-channel handlers
 * by channel name and hands each call from the Dart side to its channel's handler.
 */
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public final class FlutterEngine {
    public final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public void send(String channel, MethodCall call, Result result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
