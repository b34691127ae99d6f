/*
 * Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler, under the name this
 * project's code gives it.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
