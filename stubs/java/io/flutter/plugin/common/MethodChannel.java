/*
 * Stand-in for the Flutter embedding's MethodChannel: registers a handler under the channel's name
 * on the engine, which hands it the calls that the Dart side sends.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;
import unnamed.MethodCallHandler;

public final class MethodChannel {
    private final FlutterEngine engine;
    private final String name;

    public MethodChannel(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        engine.handlers.put(name, handler);
    }
}
