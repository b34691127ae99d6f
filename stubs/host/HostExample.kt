/*
 * Host example: reads a file of lines (-Dinput=FILE, default stubs/host/sample.txt) and plays it
 * against the app through Host, printing each line and its reply. A line is "access on|off",
 * "call METHOD {json arguments}" or "post PACKAGE {json extras}"; $PAIRING_CODE stands for the
 * code of a stand-in pairing server that it starts on 127.0.0.1.
 */
package host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pairing.PairingServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val server = PairingServer(0)
        val host = Host()
        host.listener.onListenerConnected()
        for (line in File(System.getProperty("input", "stubs/host/sample.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val (verb, name, json) = (line.replace("\$PAIRING_CODE", server.pairingCode).split(" ", limit = 3) + "{}")
            val arguments = if (json.isBlank()) emptyMap() else JSONObject(json).toMap()
            println("> $line")
            when (verb) {
                "access" -> host.access(name == "on").also { println("  access ${if (name == "on") "granted" else "withheld"}") }
                "call" -> println("  ${JSONObject.wrap(host.call(name, arguments).let { it.error ?: it.value })}")
                "post" -> host.post(name, arguments).also { println("  posted") }
                else -> println("  unknown line")
            }
        }
        server.stop()
    }

    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> opt(key).let { if (it is org.json.JSONArray) List(it.length(), it::get) else it } }
}
