package digital.vmstudio.code.core.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.di.NetworkModule
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.SseEvent
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class VmHttpClientTest {
    private val hits = AtomicInteger()
    private lateinit var server: HttpServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val client get() = VmHttpClient(NetworkModule.provideOkHttpClient(), ConnectivityNetworkMonitor(context), Dispatchers.IO)

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val hit = hits.incrementAndGet()
            val (status, type, body) = when (exchange.requestURI.path) {
                "/json" -> Triple(200, "application/json", "{\"echo\":\"${exchange.requestURI.query}\"}")
                "/flaky" -> if (hit < 3) Triple(503, "text/plain", "busy") else Triple(200, "text/plain", "ok after $hit")
                "/events" -> Triple(200, "text/event-stream", ": hi\nevent: delta\ndata: one\n\ndata: two\ndata: lines\nid: 7\n\ndata: [DONE]\n\n")
                else -> Triple(401, "text/plain", "who are you")
            }
            exchange.responseHeaders.add("Content-Type", type)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setNetworkCapabilities(
            manager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }

    @After
    fun stop() = server.stop(0)

    private fun request(path: String) = Request.Builder().url("http://127.0.0.1:${server.address.port}$path").build()

    @Test
    fun jsonAnswerComesBack() = runBlocking {
        assertEquals(VmResult.Success("{\"echo\":\"q=1\"}"), client.execute(request("/json?q=1"), RetryPolicy.NONE))
    }

    @Test
    fun serverErrorsAreRetriedAsThePolicySays() = runBlocking {
        val failed = client.execute(request("/flaky"), RetryPolicy(maxAttempts = 2, initialBackoffMillis = 1))
        assertEquals(503, ((failed as VmResult.Failure).error as VmError.Network).statusCode)
        assertEquals(2, hits.get())
        assertEquals(VmResult.Success("ok after 3"), client.execute(request("/flaky"), RetryPolicy(2, 1)))
        assertTrue((client.execute(request("/private")) as VmResult.Failure).error is VmError.Authentication)
        assertEquals(4, hits.get())
    }

    @Test
    fun serverSentEventsArriveInOrder() = runBlocking {
        assertEquals(
            listOf(SseEvent("delta", "one"), SseEvent(null, "two\nlines", "7"), SseEvent(null, "[DONE]", "7")),
            client.streamEvents(request("/events")).toList(),
        )
    }

    @Test
    fun offlineFailsWithoutARequest() = runBlocking {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val result = client.execute(request("/json"))
        assertTrue((result as VmResult.Failure).error is VmError.Network)
        assertEquals(0, hits.get())
    }
}
