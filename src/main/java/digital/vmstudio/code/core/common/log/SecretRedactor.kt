/*
 * Masks secrets in free text before it is logged, exported or shown: bearer and basic
 * credentials, key=value pairs whose key names a secret, well-known token shapes, URL userinfo,
 * private key blocks and every value registered as a secret.
 */
package digital.vmstudio.code.core.common.log

object SecretRedactor {
    private const val MASK = "[REDACTED]"

    private val privateKeyBlock = Regex(
        "-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----",
    )
    private val authorization = Regex("(?i)\\b(bearer|basic|token)\\s+[A-Za-z0-9._~+/=-]{8,}")
    private val keyValue = Regex(
        "(?i)([\"']?[A-Za-z0-9_-]*(?:password|passwd|passphrase|secret|token|api[_-]?key|apikey|authorization)[\"']?\\s*[:=]\\s*[\"']?)([^\\s\"',&;]+)",
    )
    private val knownTokens = Regex(
        "\\b(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}|sk-[A-Za-z0-9_-]{16,}|xox[abpr]-[A-Za-z0-9-]{10,}|AIza[0-9A-Za-z_-]{30,}|ya29\\.[0-9A-Za-z_-]{20,})",
    )
    private val urlUserInfo = Regex("(?i)([a-z][a-z0-9+.-]*://[^/\\s:@]+:)[^/\\s@]+@")

    private val registered = java.util.concurrent.CopyOnWriteArraySet<String>()

    /** Masks [value] wherever it appears in text redacted from now on. */
    fun register(value: String) {
        if (value.isNotBlank()) registered += value
    }

    fun redact(text: String): String = registered.fold(text) { masked, value -> masked.replace(value, MASK) }
        .replace(privateKeyBlock, MASK)
        .replace(authorization) { "${it.groupValues[1]} $MASK" }
        .replace(keyValue) { "${it.groupValues[1]}$MASK" }
        .replace(knownTokens, MASK)
        .replace(urlUserInfo) { "${it.groupValues[1]}$MASK@" }
}
