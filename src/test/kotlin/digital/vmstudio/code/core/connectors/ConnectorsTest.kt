package digital.vmstudio.code.core.connectors

import android.net.Uri
import digital.vmstudio.code.StandIn
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.connectors.whatsapp.EvolutionConfig
import digital.vmstudio.code.core.git.value
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.security.model.Secret
import digital.vmstudio.code.core.security.model.SecretType
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each connector reached through the registry as the app joins it, against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectorsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val graph = ConnectorGraph(context)
    private val registry = graph.registry
    private val http = NetworkModule.provideOkHttpClient().newBuilder().followRedirects(false).build()

    @After
    fun close() = graph.ai.ssh.db.close()

    private fun secret(id: String?) = runBlocking { graph.credentials.read(id!!).value().useAsString { it } }

    private fun call(request: Request.Builder): JSONObject = http.newCall(request.build()).execute().use {
        check(it.isSuccessful) { "${it.code} ${it.body?.string()}" }
        JSONObject(it.body!!.string())
    }

    /** The user's part in the browser: approves the consent page as [email]; gives the redirect. */
    private fun consent(url: String, email: String): Uri {
        val query = Uri.parse(url)
        val form = FormBody.Builder().add("email", email).add("consent", "allow")
        query.queryParameterNames.forEach { form.add(it, query.getQueryParameter(it)!!) }
        http.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
        val approved = Request.Builder().url("https://accounts.google.com/o/oauth2/v2/auth").post(form.build()).build()
        return http.newCall(approved).execute().use { Uri.parse(it.header("Location")) }
    }

    /** What the redirect handler (AuthViewModel) does with a Drive code: keeps the refresh token. */
    private suspend fun finishGoogleSignIn(redirect: Uri): String {
        val session = graph.googleAuth.exchangeCodeForWorkspaceSession(
            redirect.getQueryParameter("code")!!, redirect.getQueryParameter("state")!!,
        ).value()
        val stored = graph.credentials.put(SecretType.OAUTH_REFRESH_TOKEN, "Google Workspace token", Secret.of(session.refreshToken!!)).value()
        graph.preferences.setGoogleDriveRefreshTokenCredential(stored.id)
        return session.accessToken
    }

    private fun createDriveFile(token: String, name: String, parent: String, mimeType: String) = call(
        Request.Builder().url("https://www.googleapis.com/drive/v3/files").header("Authorization", "Bearer $token")
            .post(JSONObject().put("name", name).put("mimeType", mimeType).put("parents", JSONArray(listOf(parent))).toString().toRequestBody(JSON)),
    ).getString("id")

    @Test
    fun googleDriveConnectsListsBackupsRefreshesAndDisconnects() = runBlocking {
        StandIn("google", host = "127.0.0.3", port = 443).use {
            val drive = registry.find("google-drive")!!
            var consentUrl = ""
            assertTrue(drive.startOneClickOAuth { consentUrl = it }!!.success)
            val accessToken = finishGoogleSignIn(consent(consentUrl, "dev@example.com"))
            assertEquals(ConnectorStatus.CONNECTED, drive.status())

            val folder = createDriveFile(accessToken, "VM Studio Backups", "root", "application/vnd.google-apps.folder")
            createDriveFile(accessToken, "servers-2026-01-01.vault", folder, "text/plain")
            createDriveFile(accessToken, "servers-2026-02-01.vault", folder, "text/plain")
            createDriveFile(accessToken, "notes.txt", "root", "text/plain")
            assertEquals("Google Workspace connected (2 Drive backups)", drive.testConnection().message)

            // The token the app keeps is refreshed once its cache has run out, stored, and the old one dropped.
            val first = graph.googleTokens.accessToken().value()
            val firstId = graph.preferences.preferences.first().googleDriveTokenCredentialId
            graph.googleTokens.clearCache()
            val second = graph.googleTokens.accessToken().value()
            assertNotEquals(first, second)
            assertEquals(second, secret(graph.preferences.preferences.first().googleDriveTokenCredentialId))
            assertNull(graph.credentials.reference(firstId!!).value())

            assertTrue(drive.disconnect().success)
            assertEquals(ConnectorStatus.NOT_CONFIGURED, drive.status())
            assertEquals("Not signed in. Tap 1-Click Google Workspace.", drive.testConnection().error)
        }
    }

    @Test
    fun googleCodeIsExchangedOnlyForTheFlowThatAskedForIt() = runBlocking {
        StandIn("google", host = "127.0.0.3", port = 443).use {
            val redirect = consent(graph.googleAuth.buildDriveAuthorizationUri().toString(), "dev@example.com")
            val wrongState = graph.googleAuth.exchangeCodeForWorkspaceSession(redirect.getQueryParameter("code")!!, "drive.other")
            assertEquals("Google authorization expired or invalid", (wrongState as VmResult.Failure).error.summary)
            val session = graph.googleAuth.exchangeCodeForWorkspaceSession(
                redirect.getQueryParameter("code")!!, redirect.getQueryParameter("state")!!,
            ).value()
            assertEquals(listOf("dev@example.com", "Dev"), listOf(session.profile.email, session.profile.name))
            // The pending flow is used up: the same redirect cannot be replayed.
            assertTrue(graph.googleAuth.exchangeCodeForWorkspaceSession("4/x", redirect.getQueryParameter("state")!!) is VmResult.Failure)
        }
    }

    @Test
    fun whatsAppConfiguresTestsAndSendsTextAndApk() = runBlocking {
        StandIn("evolution").use { evolution ->
            val whatsApp = registry.find("evolution-api")!!
            val settings = mapOf("baseUrl" to evolution.baseUrl, "instance" to "standin", "apiKey" to "evo-standin-key", "recipientNumber" to "+1 555 0100")
            assertTrue(whatsApp.configure(settings).success)
            assertEquals("WhatsApp instance is online and connected", whatsApp.testConnection().message)

            // Sent as the project screen sends a build: the settings and key the connector stored.
            val prefs = graph.preferences.preferences.first()
            val config = EvolutionConfig(prefs.evolutionApiBaseUrl, secret(prefs.evolutionApiKeyCredentialId), prefs.evolutionApiInstance!!)
            graph.evolution.sendText(config, prefs.evolutionApiRecipientNumber!!, "Build finished").value()
            val apk = File(context.cacheDir, "app-release.apk").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
            graph.evolution.sendApk(config, prefs.evolutionApiRecipientNumber!!, apk).value()

            val received = call(
                Request.Builder().url("${evolution.baseUrl}/chat/findMessages/standin").header("apikey", "evo-standin-key")
                    .post("""{"where":{"key":{"remoteJid":"15550100@s.whatsapp.net"}}}""".toRequestBody(JSON)),
            ).getJSONObject("messages").getJSONArray("records")
            val document = received.getJSONObject(0).getJSONObject("message").getJSONObject("documentMessage")
            assertEquals(listOf("app-release.apk", "Android APK: app-release.apk", 70_000), listOf(document["fileName"], document["caption"], document["fileLength"]))
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk.readBytes())), document["fileSha256"])
            assertEquals("Build finished", received.getJSONObject(1).getJSONObject("message")["conversation"])
        }
    }

    @Test
    fun whatsAppInstanceNotLinkedOrKeyGoneIsReported() = runBlocking {
        StandIn("evolution").use { evolution ->
            call(
                Request.Builder().url("${evolution.baseUrl}/instance/create").header("apikey", "evo-standin-key")
                    .post("""{"instanceName":"spare"}""".toRequestBody(JSON)),
            )
            val whatsApp = registry.find("evolution-api")!!
            whatsApp.configure(mapOf("baseUrl" to evolution.baseUrl, "instance" to "spare", "apiKey" to "evo-standin-key"))
            val unlinked = whatsApp.testConnection()
            assertEquals(listOf(false, "WhatsApp Web not linked"), listOf(unlinked.success, unlinked.error))
            assertEquals(ConnectorStatus.ERROR, whatsApp.status)

            // A key deleted from the store no longer reads as configured.
            graph.credentials.delete(graph.preferences.preferences.first().evolutionApiKeyCredentialId!!)
            assertEquals(ConnectorStatus.NOT_CONFIGURED, whatsApp.status())
        }
    }

    @Test
    fun xServerPairsDiscoversUnpairsAndRefusesAChangedCertificate() = runBlocking {
        val xServer = registry.find("xserver")!!
        val pairing = mapOf("host" to NODE, "pairingToken" to TOKEN)
        StandIn("xserver", host = NODE, port = 19091, tls = false).use {
            assertEquals("X-Server could not be authenticated", xServer.configure(pairing + ("pairingToken" to "wrong")).error)
            assertEquals("Paired Stand-in node (standin-node)", xServer.configure(pairing).message)
            assertEquals(ConnectorStatus.CONNECTED, xServer.status())
            assertEquals("Connected to Stand-in node (worker)", xServer.testConnection().message)
            // A host with no node is skipped; the node's heartbeat is signed by its device key.
            val nodes = (graph.xServer.discover(listOf("127.0.0.7", NODE), TOKEN) as digital.vmstudio.code.core.network.xserver.XServerResult.Success).value
            assertEquals(listOf(NODE to true), nodes.map { it.host to it.isOnline })
        }
        // The node comes back with another certificate under the same id.
        StandIn("xserver", host = NODE, port = 19091, tls = false).use {
            assertEquals("X-Server did not return a valid node", xServer.testConnection().error)
            assertFalse(xServer.configure(pairing).success)
            assertTrue(xServer.disconnect().success)
            assertEquals(ConnectorStatus.NOT_CONFIGURED, xServer.status())
            assertTrue(xServer.configure(pairing).success)
        }
    }

    @Test
    fun hubConnectorPairsWithAKeyAndSyncsProjects() = runBlocking {
        StandIn("hub").use { hub ->
            val connector = registry.find("vm-hub") as HubConnector
            assertEquals(
                "VM Project Hub connected at ${hub.baseUrl} (OmniRoute, GitHub & VPS credentials synced)",
                connector.configure(mapOf("baseUrl" to hub.baseUrl, "key" to "hub-test-key")).message,
            )
            assertEquals("Hub connected at ${hub.baseUrl} (3 workspaces)", connector.testConnection().message)
            assertEquals(VmResult.Success(3), connector.syncProjects())
            assertEquals(listOf("Data pipeline", "Docs site", "Storefront"), graph.ai.projects.observeAll().first().map { it.name }.sorted())
        }
    }

    @Test
    fun omniRouteIsRegisteredAndChecksTheGateway() = runBlocking {
        StandIn("gateway").use { gateway ->
            val omniRoute = registry.find("omniroute")!!
            assertEquals("Enter a valid HTTPS gateway URL", omniRoute.configure(mapOf("baseUrl" to "http://127.0.0.1:1")).error)
            assertEquals(
                "Gateway reachable · 4 model(s) available",
                omniRoute.configure(mapOf("baseUrl" to gateway.baseUrl, "apiKey" to "test-key")).message,
            )
            assertEquals(ConnectorStatus.CONNECTED, omniRoute.status())
        }
    }

    private companion object {
        const val NODE = "127.0.0.6"
        const val TOKEN = "xserver-pairing-token"
        val JSON = "application/json".toMediaType()
    }
}
