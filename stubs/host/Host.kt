/*
 * Host harness: plays the Flutter side and the Android system under Robolectric. It starts the
 * app's activity (which registers the bridge's channel), grants or withholds notification access,
 * connects the listener service, sends method calls through the registered channel and hands
 * posted notifications to the listener.
 */
package host

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import id.merchantbridge.gopay_notification_bridge.BridgeApplication
import id.merchantbridge.gopay_notification_bridge.MainActivity
import id.merchantbridge.gopay_notification_bridge.listener.PaymentNotificationListenerService
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Host {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val container = (activity.application as BridgeApplication).container
    val listener: PaymentNotificationListenerService =
        Robolectric.buildService(PaymentNotificationListenerService::class.java).create().get()
    private var posted = 0

    fun access(granted: Boolean) = shadowOf(activity.getSystemService(NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(activity, PaymentNotificationListenerService::class.java), granted)

    /** Sends one call through the channel and waits for its reply. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        activity.flutterEngine.send(MainActivity.CHANNEL, MethodCall(method, arguments), reply)
        while (!reply.done) settle()
        settle()
        return reply
    }

    /** Posts a notification of the package with the given extras (title, text, bigText, subText, textLines). */
    fun post(packageName: String, extras: Map<String, Any?>, postTime: Long = System.currentTimeMillis()) {
        val notification = Notification()
        for ((name, value) in extras) {
            val key = "android." + name.replace(Regex("[A-Z]")) { "." + it.value.lowercase() }.replace("text.lines", "textLines")
            if (value is List<*>) notification.extras.putCharSequenceArray(key, value.map { it.toString() }.toTypedArray())
            else notification.extras.putCharSequence(key, value as String?)
        }
        notification.`when` = postTime
        listener.onNotificationPosted(
            StatusBarNotification(packageName, packageName, ++posted, null, 0, 0, notification, Process.myUserHandle(), null, postTime)
        )
        settle()
    }

    /** Runs the main looper and waits for the container's background work until nothing is left. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val running = container.scope.coroutineContext[Job]!!.children.toList()
            runBlocking { running.joinAll() }
        } while (running.isNotEmpty())
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = "$errorCode: $errorMessage"
            done = true
        }

        override fun notImplemented() = error("NOT_IMPLEMENTED", null, null)

        override fun toString() = error ?: value.toString()
    }
}
