/*
 * The fields are written by the service's callbacks and read by snapshot; @Volatile makes each
 * write visible across threads, but snapshot reads them one at a time.
 */
package unnamed

/** What the listener service records of its connection and captures. */
class Diagnostics {
    @Volatile var listenerConnected = false
    @Volatile var lastConnectedAt: Long? = null
    @Volatile var lastDisconnectedAt: Long? = null
    @Volatile var lastCaptureAt: Long? = null

    fun snapshot(): Map<String, Any?> = mapOf(
        "listenerConnected" to listenerConnected,
        "lastConnectedAt" to lastConnectedAt,
        "lastDisconnectedAt" to lastDisconnectedAt,
        "lastCaptureAt" to lastCaptureAt
    )
}
