/*
 * Exercises the file-backed credential store and the passphrase vault under Robolectric. Each call
 * to store() builds a new FileSecureCredentialStore over the same app files directory, so one
 * instance writes and another reads, which shows that credentials persist across instances. The
 * keystore stub is installed before every test so AndroidKeystoreCrypto can run on the JVM. The
 * vault test needs no Android state and checks a round trip, a wrong passphrase and malformed
 * input.
 */
package digital.vmstudio.code.core.security

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.crypto.VaultCrypto
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    /**
     * Each call returns a fresh instance, but every instance shares the files under
     * context.filesDir, which is what lets the first test read with a second instance.
     */
    private fun store() = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO)

    @Test
    fun storedSecretIsReadByNewInstanceAndErased() = runBlocking {
        val ref = (store().put(SecretType.AI_API_KEY, "Gateway key", Secret.of("sk-live-123")) as VmResult.Success).value

        val reader = store()
        assertEquals(listOf(ref), reader.credentials.first())
        val secret = (reader.read(ref.id) as VmResult.Success).value
        assertEquals("sk-live-123", secret.useAsString { it })
        // Reads every file below filesDir/credentials as text so the next check can prove the
        // plaintext key never reaches disk in readable form.
        val onDisk = File(context.filesDir, "credentials").walk().filter { it.isFile }.map { it.readBytes().decodeToString() }
        assertFalse(onDisk.any { "sk-live-123" in it })

        // After eraseAll the id no longer reads, and a brand-new instance lists nothing, so
        // erasure reaches the files and not only the reader's memory.
        assertTrue(reader.eraseAll() is VmResult.Success)
        assertTrue(reader.read(ref.id) is VmResult.Failure)
        assertEquals(emptyList<Any>(), store().credentials.first())
    }

    @Test
    fun replaceAndDeleteChangeOnlyTheirCredential() = runBlocking {
        val store = store()
        val first = (store.put(SecretType.GENERIC, "a", Secret.of("one")) as VmResult.Success).value
        val second = (store.put(SecretType.GENERIC, "b", Secret.of("two")) as VmResult.Success).value
        // Replace keeps the id of first while swapping its value, so the later read must give
        // "uno", not "one".
        store.replace(first.id, Secret.of("uno"))
        store.delete(second.id)

        assertEquals("uno", (store.read(first.id) as VmResult.Success).value.useAsString { it })
        assertTrue(store.read(second.id) is VmResult.Failure)
        assertEquals(listOf(first.id), (store.list() as VmResult.Success).value.map { it.id })
        // Replacing an id that was deleted fails rather than creating it again.
        assertTrue(store.replace(second.id, Secret.of("x")) is VmResult.Failure)
    }

    @Test
    fun vaultRoundTripsAndRefusesWrongPassphrase() {
        val vault = VaultCrypto()
        val sealed = vault.encrypt("{\"servers\":[1,2]}", "correct horse")
        assertFalse(sealed.contains("servers"))
        assertEquals(VmResult.Success("{\"servers\":[1,2]}"), vault.decrypt(sealed, "correct horse"))
        // A wrong passphrase and text that is not vault output both come back as Failure values,
        // not exceptions.
        assertTrue(vault.decrypt(sealed, "wrong horse") is VmResult.Failure)
        assertTrue(vault.decrypt("not a vault", "correct horse") is VmResult.Failure)
    }
}
