/*
 * Copies each posted notification into a NotificationData, then does the storage work on the
 * container's single-lane scope. There, an unexpired discovery deadline records the app as
 * discovered, and an allowed app has its data submitted to the queue, its capture time noted and a
 * delivery run scheduled. Discovery and capture are separate checks, so an allowed app seen during
 * discovery is both recorded and captured. The connection callbacks only set the shared
 * Diagnostics fields.
 */
package id.merchantbridge.gopay_notification_bridge.listener

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import id.merchantbridge.gopay_notification_bridge.BridgeApplication
import kotlinx.coroutines.launch
import unnamed.NotificationData

/**
 * Records its connection in diagnostics. A posted notification marks its app as discovered while
 * discovery mode is on, and is captured when its app is allowed; delivery is then scheduled.
 */
class PaymentNotificationListenerService : NotificationListenerService() {
    /**
     * A getter, so the lookup runs at each use, after the service has been attached to its
     * application.
     */
    private val container get() = (application as BridgeApplication).container

    override fun onListenerConnected() {
        container.diagnostics.listenerConnected = true
        container.diagnostics.lastConnectedAt = System.currentTimeMillis()
    }

    override fun onListenerDisconnected() {
        container.diagnostics.listenerConnected = false
        container.diagnostics.lastDisconnectedAt = System.currentTimeMillis()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val container = container
        val packageName = sbn.packageName
        val notification = sbn.notification
        val extras = notification.extras
        // The extras are read here, before the launch, so the coroutine works only on plain copied
        // values. A notification time of 0 or less becomes a null timestamp, and missing text
        // lines become an empty list.
        val data = NotificationData(
            source = packageName,
            key = sbn.key,
            time = sbn.postTime,
            timestamp = notification.`when`.takeIf { it > 0 },
            title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }.orEmpty(),
            channelId = notification.channelId,
            category = notification.category
        )
        container.scope.launch {
            val now = System.currentTimeMillis()
            // discovery_until holds a wall-clock deadline in milliseconds, and the default of 0
            // means discovery is off. An app that the package manager cannot label is recorded
            // under its package name.
            if (container.allowlist.preferences.getLong("discovery_until", 0) > now) {
                container.queue.recordDiscovered(packageName, container.allowlist.labelOf(packageName) ?: packageName, now)
            }
            // The allowed set is read from preferences again for every notification, so a newly
            // verified app is captured from its next notification on.
            if (packageName in container.allowlist.allowedPackageNames()) {
                container.queue.submit(data)
                container.diagnostics.lastCaptureAt = System.currentTimeMillis()
                // scheduleDelivery does nothing while the device is not paired; the submitted row
                // waits for a later run.
                container.scheduleDelivery()
            }
        }
    }
}
