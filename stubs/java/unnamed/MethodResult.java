/*
 * Stand-in for the Flutter embedding's MethodChannel.Result, under the name this project's code
 * gives it: the reply to one method call.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
