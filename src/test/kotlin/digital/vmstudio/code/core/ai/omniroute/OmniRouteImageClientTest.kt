package digital.vmstudio.code.core.ai.omniroute

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.ai.omniroute.agent.PublicOnlyDns
import digital.vmstudio.code.core.ai.omniroute.agent.isPrivateHost
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.log.SecretRedactor
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OmniRouteImageClientTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so configure and the client each use their own repository instance; the test
     * relies on both reading the same stored preferences.
     */
    private val preferences get() = UserPreferencesRepository(context)
    private lateinit var client: OmniRouteImageClient

    @Before
    fun graph() {
        AndroidKeyStoreStub.install()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        val http = VmHttpClient(NetworkModule.provideOkHttpClient(), ConnectivityNetworkMonitor(context), Dispatchers.IO)
        client = OmniRouteImageClient(preferences, FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO), http)
    }

    /** Points the app at the gateway stand-in with [key] saved as the AI key, as AI settings do. */
    private suspend fun configure(key: String) {
        // A second store over the same context; the client's own store is expected to find the
        // credential by this id.
        val credentials = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), Dispatchers.IO)
        val ref = (credentials.put(SecretType.AI_API_KEY, "OmniRoute", Secret.of(key)) as VmResult.Success).value
        preferences.setAiBaseUrl(gateway.baseUrl)
        preferences.setAiApiKeyCredentialId(ref.id)
    }

    @Test
    fun imageIsGeneratedThroughTheGateway() = runBlocking {
        configure("test-key")
        assertEquals(VmResult.Success(listOf("image/flux-dev", "image/sd-turbo")), client.listModels())

        val image = (client.generate("image/flux-dev", "a red fox") as VmResult.Success).value as ImageGenerationResult.Ready
        // The first four bytes are the start of the PNG signature, 0x89 followed by PNG, read as
        // one char per byte in ISO-8859-1.
        assertEquals("\u0089PNG", image.bytes.copyOf(4).toString(Charsets.ISO_8859_1))
        // Bytes 16 to 19 hold the IHDR width: 8 signature bytes come first, then the chunk's
        // 4-byte length and 4-byte type. ByteBuffer reads them big-endian, and 64 is expected.
        assertEquals(64, java.nio.ByteBuffer.wrap(image.bytes, 16, 4).int)
        // After configure and generate, the redactor is expected to mask the configured key in any
        // text.
        assertFalse("test-key" in SecretRedactor.redact("sent with test-key"))
    }

    @Test
    fun refusedKeysForeignJobsAndBlankPromptsFail() = runBlocking {
        configure("wrong-key")
        assertTrue((client.generate("image/flux-dev", "a fox") as VmResult.Failure).error is VmError.Authentication)
        // A job whose base URL is not the configured gateway; polling it is expected to fail with
        // an AI error.
        val foreign = PendingImageJob("https://other.example/", "another-key", "/v1/images/jobs/1")
        assertTrue((client.poll(foreign) as VmResult.Failure).error is VmError.Ai)
        // A prompt of only whitespace counts as blank.
        assertTrue((client.generate("image/flux-dev", " ") as VmResult.Failure).error is VmError.Ai)
    }

    @Test
    fun statusUrlsStayOnTheGatewayAndDownloadsOnPublicHosts() {
        val base = "https://gw.example/api/".toHttpUrl()
        val endpoint = "https://gw.example/api/v1/images/generations".toHttpUrl()
        // Worked example: jobs/7 resolved against .../v1/images/generations replaces the last
        // segment, which gives .../api/v1/images/jobs/7.
        assertEquals("https://gw.example/api/v1/images/jobs/7".toHttpUrl(), imageStatusUrl(base, endpoint, "jobs/7"))
        assertNull(imageStatusUrl(base, endpoint, "https://evil.example/api/v1/images/jobs/7"))
        assertNull(imageStatusUrl(base, endpoint, "../../admin"))
        // A status path that carries a query is refused.
        assertNull(imageStatusUrl(base, endpoint, "jobs/7?token=x"))

        // Loopback, the private 10, 172.16 and 192.168 ranges, link-local, the shared 100.64
        // space, IPv6 loopback and unique-local addresses, localhost and .local names.
        for (host in listOf("127.0.0.1", "10.1.2.3", "172.20.0.1", "192.168.1.5", "169.254.1.1", "100.64.0.1", "[::1]", "[fd00::1]", "localhost", "printer.local")) {
            assertTrue(host, isPrivateHost("https://$host/a.png".toHttpUrl()))
        }
        assertFalse(isPrivateHost("https://93.184.216.34/a.png".toHttpUrl()))
        // PublicOnlyDns is expected to refuse a private address with UnknownHostException.
        assertTrue(runCatching { PublicOnlyDns.lookup("127.0.0.1") }.exceptionOrNull() is UnknownHostException)
    }

    companion object {
        /**
         * Started once for the class and closed after its last test.
         */
        private lateinit var gateway: StandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            gateway = StandIn("gateway")
        }

        @AfterClass
        @JvmStatic
        fun stop() = gateway.close()
    }
}
