/*
 * Dispatches one Flutter method call by name to the controller and replies through the channel
 * Result. Most methods reply with the controller's return value, while sendVerificationResult
 * receives the Result itself instead of returning a value. Because invoke is a suspend function,
 * the controller calls may suspend before the reply is sent.
 */
package unnamed

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Runs one channel call on the controller and answers it: an IllegalArgumentException becomes an
 * error with its message, and an unknown method is not implemented.
 */
class CommandTransformer(
    private val call: MethodCall,
    private val result: Result,
    private val controller: NotificationBridgeController
) {
    suspend operator fun invoke() {
        try {
            when (call.method) {
                "collectListenerStatus" -> result.success(controller.collectListenerStatus())
                "buildPairingStatus" -> result.success(controller.buildPairingStatus())
                "collectDiagnostics" -> result.success(controller.collectDiagnostics())
                "setDiscoveryMode" -> result.success(controller.setDiscoveryMode(call))
                "listDiscoveredApps" -> result.success(controller.listDiscoveredApps())
                "sendVerificationResult" -> controller.sendVerificationResult(call, result)
                "listAllowedApps" -> result.success(controller.listAllowedApps())
                "pairDevice" -> result.success(controller.pairDevice(controller.requireArgument(call, "code")))
                "getDeliveryStats" -> result.success(controller.getDeliveryStats())
                "listCapturedEvents" -> result.success(controller.listCapturedEvents(call))
                "requestListenerRebind" -> result.success(controller.requestListenerRebind())
                "openNotificationListenerSettings" ->
                    result.success(controller.accessChecker.openNotificationListenerSettings(null))
                "openBatteryOptimizationSettings" ->
                    result.success(controller.accessChecker.openBatteryOptimizationSettings(null))
                "openAppDetailsSettings" -> result.success(controller.accessChecker.openAppDetailsSettings(null))
                else -> result.notImplemented()
            }
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is turned into a reply; any other exception propagates
            // out of invoke without an answer from here.
            result.error("INVALID_ARGUMENT", e.message, null)
        }
    }
}
