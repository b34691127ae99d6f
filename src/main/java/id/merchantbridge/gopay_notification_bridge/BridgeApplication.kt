/*
 * Holds the process's one AppContainer, created on first access and then shared by the activity
 * and the listener service.
 */
package id.merchantbridge.gopay_notification_bridge

import android.app.Application
import unnamed.AppContainer

/** Makes the one AppContainer of the process. */
class BridgeApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
