/*
 * Connects the Flutter UI to the native side: once the engine is configured, a
 * NotificationBridgeController built on the application's shared container answers every call on
 * the "notification_bridge" method channel.
 */
package id.merchantbridge.gopay_notification_bridge

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import unnamed.NotificationBridgeController

/** Sets the bridge controller as the handler of the UI's method channel. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The cast only succeeds when the running Application is a BridgeApplication.
        val controller = NotificationBridgeController((application as BridgeApplication).container) {}
        MethodChannel(flutterEngine, CHANNEL).setMethodCallHandler(controller)
    }

    companion object {
        const val CHANNEL = "notification_bridge"
    }
}
