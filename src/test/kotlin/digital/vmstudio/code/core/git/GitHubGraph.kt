package digital.vmstudio.code.core.git

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideMainDispatcherFactory
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The GitHub layer wired as the Dagger component wires it, online, against the stand-in of
 * stubs/github.py; [signIn] goes through the device flow as a user approving in the browser would.
 */
class GitHubGraph(val context: Context) {
    init {
        AndroidKeyStoreStub.install()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }

    val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    val okHttp = NetworkModule.provideOkHttpClient()
    val http = VmHttpClient(okHttp, ConnectivityNetworkMonitor(context), io)
    val preferences = UserPreferencesRepository(context)
    val credentials = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), io)
    val client = GitHubRepositoryClient(http, preferences, credentials)
    val coordinator by lazy {
        GitHubAuthCoordinator(
            client, GitHubOAuthClient(context, http, preferences, io), preferences,
            CoroutinesModule_ProvideMainDispatcherFactory.provideMainDispatcher(), io,
        )
    }
    lateinit var token: String

    /** The user's part of the device flow: enters [userCode] on github.com/login/device as [login]. */
    fun approve(userCode: String, login: String) {
        val form = FormBody.Builder().add("user_code", userCode).add("login", login).add("authorize", "yes").build()
        okHttp.newCall(Request.Builder().url("https://github.com/login/device").post(form).build()).execute().use {
            check(it.isSuccessful) { "approval refused: ${it.code}" }
        }
    }

    /** Signs in through the client's device-flow steps and saves the token as the coordinator does. */
    suspend fun signIn(login: String) {
        val auth = client.requestDeviceCode().value()
        approve(auth.userCode, login)
        token = (client.pollDeviceToken(deviceCode = auth.deviceCode).value() as GitHubDevicePollResult.Success).accessToken
        client.saveToken(token).value()
    }

    /** Calls the API as the signed-in user, for what the app itself never does (creating repos, releases). */
    fun api(method: String, path: String, body: ByteArray?, type: String = "application/json"): JSONObject {
        val request = Request.Builder().url("https://api.github.com$path").header("Authorization", "Bearer $token")
            .method(method, body?.toRequestBody(type.toMediaType())).build()
        return okHttp.newCall(request).execute().use {
            check(it.isSuccessful) { "$method $path: ${it.code} ${it.body?.string()}" }
            JSONObject(it.body!!.string())
        }
    }

    fun createRepo(name: String) = api("POST", "/user/repos", JSONObject().put("name", name).toString().toByteArray())
}

fun <T> VmResult<T>.value(): T = when (this) {
    is VmResult.Success -> value
    is VmResult.Failure -> throw AssertionError("failed: $error")
}

/** Waits for [value] to turn non-null, running the main looper meanwhile (callbacks go to Dispatchers.Main). */
suspend fun <T : Any> awaitValue(timeoutMillis: Long = 30_000, value: suspend () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out" }
        delay(50)
    }
}
