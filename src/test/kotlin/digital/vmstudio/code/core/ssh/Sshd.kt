package digital.vmstudio.code.core.ssh

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Starts stubs/sshd.sh on a free loopback port in a temp dir and stops it. */
class Sshd : AutoCloseable {
    val dir: File = Files.createTempDirectory("sshd").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val user = "vmtest"
    val password = "vmtest-pass"
    val privateKey: String get() = File(dir, "id_ed25519").readText()
    val home = "/home/vmtest"

    init {
        start()
    }

    /** Starts again, with a new host key when [rekey] is set. */
    fun restart(rekey: Boolean) {
        script("stop")
        if (rekey) File(dir, "host_ed25519").delete().also { File(dir, "host_ed25519.pub").delete() }
        start()
    }

    private fun start() = script("start", port.toString())

    private fun script(vararg args: String) {
        val process = ProcessBuilder(listOf("bash", File("stubs/sshd.sh").absolutePath, args[0], dir.path) + args.drop(1))
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "sshd.sh ${args[0]} failed: $output" }
    }

    override fun close() {
        script("stop")
        dir.deleteRecursively()
    }
}
