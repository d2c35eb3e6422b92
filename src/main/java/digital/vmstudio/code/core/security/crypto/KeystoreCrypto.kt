/*
 * Encrypts small blobs with a key that never leaves the device keystore.
 */
package digital.vmstudio.code.core.security.crypto

interface KeystoreCrypto {
    /** IV followed by the ciphertext. */
    fun encrypt(plain: ByteArray): ByteArray

    fun decrypt(blob: ByteArray): ByteArray

    /** Whether the key lives in secure hardware (TEE or StrongBox). */
    fun isHardwareBacked(): Boolean
}
