/*
 * Keeps one TLS fingerprint per trimmed node id in private shared preferences. trust records a
 * value on first use and afterward accepts only that same value, while forget and forgetAll drop
 * pins.
 */
package digital.vmstudio.code.core.network.xserver

import android.content.Context
import android.content.SharedPreferences

/** Per-node pin for `tlsFingerprint` values. */
class XServerTrustStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Blank stored values count as absent, so trust may replace them.
     */
    fun fingerprint(nodeId: String): String? =
        prefs.getString("tls_${nodeId.trim()}", null)?.takeIf { it.isNotBlank() }

    /** Trust only if no pin is stored yet or the stored pin equals [fingerprint]. */
    fun trust(nodeId: String, fingerprint: String): Boolean {
        val id = nodeId.trim()
        val pin = fingerprint.trim()
        if (id.isBlank() || pin.isBlank()) return false
        val prev = fingerprint(id)
        // A rejection leaves the stored pin untouched, and an equal pin is simply rewritten.
        if (prev != null && prev != pin) return false
        prefs.edit().putString("tls_$id", pin).apply()
        return true
    }

    fun forget(nodeId: String) {
        prefs.edit().remove("tls_${nodeId.trim()}").apply()
    }

    fun forgetAll() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS = "xserver_trust"
    }
}
