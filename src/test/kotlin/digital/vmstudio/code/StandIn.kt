package digital.vmstudio.code

import java.io.File
import java.net.ServerSocket

/**
 * Runs one stand-in of stubs/ (python3 stubs/NAME.py) on [host] for the length of a test class.
 * With [tls] it serves https with the certificate of stubs/tls.sh, which the test JVM trusts.
 */
class StandIn(name: String, val host: String = "127.0.0.1", val port: Int = freePort(), tls: Boolean = true) : AutoCloseable {
    private val process: Process

    init {
        val command = mutableListOf("python3", File("stubs/$name.py").absolutePath, "--host", host, "--port", "$port")
        if (tls) command += listOf("--tls", System.getProperty("vmstudio.tls.dir"))
        process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(File("target/standin-$name.log")).start()
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { java.net.Socket(host, port).close() }.isFailure) {
            check(process.isAlive) { "stand-in $name stopped: " + File("target/standin-$name.log").readText() }
            check(System.currentTimeMillis() < deadline) { "stand-in $name did not start" }
            Thread.sleep(50)
        }
    }

    val baseUrl: String get() = "https://$host:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
