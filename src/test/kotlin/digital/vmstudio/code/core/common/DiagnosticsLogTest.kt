package digital.vmstudio.code.core.common

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.error.displayText
import digital.vmstudio.code.core.common.error.summaryWithReason
import digital.vmstudio.code.core.common.log.DiagnosticsLogSink
import digital.vmstudio.code.core.common.log.LogCategory
import digital.vmstudio.code.core.common.log.SecretRedactor
import digital.vmstudio.code.core.common.log.VmLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsLogTest {
    @Test
    fun loggedSecretReachesExportRedacted() {
        val sink = DiagnosticsLogSink()
        VmLog.w(LogCategory.NETWORK, "Hub", "request failed: Authorization: Bearer abcdef1234567890 for user")
        val exported = sink.export()
        assertTrue(exported, exported.contains("W/NETWORK Hub: request failed"))
        assertFalse(exported, exported.contains("abcdef1234567890"))
        sink.clear()
        assertEquals("", sink.export())
    }

    @Test
    fun redactorMasksEachSecretShape() {
        val text = listOf(
            "password=hunter22",
            "\"api_key\": \"k-123456\"",
            "token ghp_abcdefghijklmnopqrstuvwxyz012345",
            "https://user:pa55word@github.com/org/repo.git",
            "-----BEGIN OPENSSH PRIVATE KEY-----\nAAAA\n-----END OPENSSH PRIVATE KEY-----",
        ).joinToString("\n")
        val redacted = SecretRedactor.redact(text)
        listOf("hunter22", "k-123456", "ghp_abc", "pa55word", "AAAA").forEach {
            assertFalse("$it in $redacted", redacted.contains(it))
        }
        assertTrue(redacted.contains("github.com/org/repo.git"))
        assertEquals("nothing secret here", SecretRedactor.redact("nothing secret here"))
    }

    @Test
    fun errorTextsJoinSummaryAndReason() {
        val error = VmError.Network("Hub unreachable", "timeout")
        assertEquals("Hub unreachable\ntimeout", error.displayText())
        assertEquals("Hub unreachable: timeout", error.summaryWithReason())
        assertEquals("Hub unreachable", VmError.Network("Hub unreachable", " ").displayText())
    }
}
