/*
 * Fetches JSON from an X-Server over TLS by writing a minimal HTTP/1.1 GET on a raw SSL socket
 * with a bearer pairing token, optionally pinning the server certificate by its SHA-256. Both
 * public calls go through request, which runs on the IO dispatcher, handshakes with a
 * PinnedTrustManager that records the presented certificate's fingerprint, reads the whole
 * response, and requires status 200. It then hands the body and that fingerprint to a decode
 * lambda. Any exception, from connecting through decoding, comes back as an XServerResult.Failure
 * rather than being thrown.
 */
package digital.vmstudio.code.core.network.xserver

import android.util.Base64
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class XServerClient(
    private val json: Json = Json {
        /**
         * Extra server fields are skipped and relaxed JSON syntax is accepted, so newer servers
         * can add keys without breaking decoding.
         */
        ignoreUnknownKeys = true
        isLenient = true
    },
) {
    // Without a pin, the returned info still carries the presented certificate's fingerprint,
    // which a caller can pass as pinnedTlsSha256 on later calls.
    suspend fun getInfo(
        host: String,
        port: Int = 19091,
        pairingToken: String,
        pinnedTlsSha256: String? = null,
    ): XServerResult<XServerInfo> = request(host, port, pairingToken, pinnedTlsSha256, "/info") { body, presented ->
        // The reported fingerprint must be the presented certificate's, so pinning it pins that certificate.
        json.decodeFromString<XServerInfo>(body).also {
            require(it.tlsFingerprint == presented) { "X-Server reported another certificate than it presented" }
        }
    }

    suspend fun getHeartbeat(
        host: String,
        port: Int = 19091,
        pairingToken: String,
        pinnedTlsSha256: String? = null,
    ): XServerResult<XServerHeartbeat> = request(host, port, pairingToken, pinnedTlsSha256, "/heartbeat") { body, _ ->
        val root = json.parseToJsonElement(body) as? JsonObject ?: throw IllegalArgumentException("Invalid heartbeat response")
        // A heartbeat without a payload fails, even if the signature fields are present.
        val payloadElement = root["payload"] ?: throw IllegalArgumentException("Missing heartbeat payload")
        // A string payloadJson is used verbatim; otherwise the payload object is re-serialized.
        // Either way that exact text is kept as signedPayloadJson.
        val payloadJson = (root["payloadJson"] as? JsonPrimitive)?.content ?: payloadElement.toString()
        val heartbeat = json.decodeFromString<XServerHeartbeat>(payloadJson)
        // Missing or non-primitive signature fields become empty strings, not failures.
        heartbeat.copy(
            signatureBase64 = (root["signature"] as? JsonPrimitive)?.content.orEmpty(),
            publicKeySha256 = (root["publicKeySha256"] as? JsonPrimitive)?.content.orEmpty(),
            publicKeySpkiBase64 = (root["publicKeySpkiBase64"] as? JsonPrimitive)?.content.orEmpty(),
            signedPayloadJson = payloadJson,
        )
    }

    private suspend fun <T> request(
        host: String,
        port: Int,
        pairingToken: String,
        pinnedTlsSha256: String?,
        path: String,
        decode: (String, String?) -> T,
    ): XServerResult<T> = withContext(Dispatchers.IO) {
        // Covers decode too, so a require failure in getInfo also becomes Failure, with its
        // message as the detail.
        runCatching {
            val trustManager = PinnedTrustManager(pinnedTlsSha256)
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            }
            val socket = sslContext.socketFactory.createSocket() as SSLSocket
            val body = socket.use {
                socket.apply {
                    // The 5-second timeout applies to each read; connect has its own 5-second
                    // limit.
                    soTimeout = 5_000
                    connect(InetSocketAddress(host, port), 5_000)
                    startHandshake()
                    // With no pin, presented is set again from the session's leaf certificate.
                    if (pinnedTlsSha256.isNullOrBlank()) {
                        val certificate = session.peerCertificates.firstOrNull() as? X509Certificate
                            ?: throw IllegalStateException("X-Server did not present a certificate")
                        trustManager.observe(certificate)
                    }
                }
                val request = "GET $path HTTP/1.1\r\nHost: $host:$port\r\nAuthorization: Bearer $pairingToken\r\nConnection: close\r\n\r\n"
                socket.outputStream.write(request.toByteArray(Charsets.UTF_8))
                socket.outputStream.flush()
                // Connection: close lets readText read until the server closes the stream.
                val response = socket.inputStream.bufferedReader(Charsets.UTF_8).readText()
                val headerEnd = response.indexOf("\r\n\r\n")
                // Rejects a response with no header terminator, or one that starts with it.
                if (headerEnd <= 0) throw IllegalArgumentException("Invalid X-Server HTTP response")
                val header = response.substring(0, headerEnd)
                val responseBody = response.substring(headerEnd + 4)
                // For a status line like "HTTP/1.1 200 OK", the second space-separated token
                // yields 200.
                val status = header.lineSequence().firstOrNull()
                    ?.split(' ')?.getOrNull(1)?.toIntOrNull()
                    ?: throw IllegalStateException("Invalid X-Server status line")
                if (status != 200) throw IllegalStateException("X-Server returned HTTP $status")
                responseBody
            }
            // Runs after the socket is closed, so decode sees only text and the fingerprint.
            decode(body, trustManager.presented)
        }.fold(
            onSuccess = { XServerResult.Success(it) },
            onFailure = { error -> XServerResult.Failure("Could not contact X-Server", error.message) },
        )
    }

    // Without a pin any certificate is accepted; with one, the certificate's SHA-256 must match it.
    private class PinnedTrustManager(
        private val pinnedSha256: String?,
    ) : X509TrustManager {
        /** The SHA-256 of the certificate the server presented, once the handshake has checked it. */
        var presented: String? = null

        /**
         * Client certificates are never presented here, so there is nothing to check.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val certificate = chain?.firstOrNull() ?: throw IllegalStateException("Missing server certificate")
            val actual = sha256(certificate)
            presented = actual
            // A blank pin counts as no pin. Otherwise the strings must match exactly, including
            // the "SHA256:" prefix.
            if (!pinnedSha256.isNullOrBlank() && pinnedSha256 != actual) {
                throw IllegalStateException("X-Server certificate fingerprint mismatch")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        fun observe(certificate: X509Certificate) = checkServerTrusted(arrayOf(certificate), "TLS")

        private fun sha256(certificate: X509Certificate): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            // The 32-byte digest becomes 43 unpadded Base64 characters after the prefix, so pins
            // must use this same format.
            return "SHA256:" + Base64.encodeToString(digest, Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}
