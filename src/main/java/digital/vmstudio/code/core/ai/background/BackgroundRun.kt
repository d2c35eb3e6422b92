/*
 * One agent run found on a server: its ids, folder, name, kind, status and start time.
 */
package digital.vmstudio.code.core.ai.background

data class BackgroundRun(
    val id: String?,
    val sessionId: String?,
    val cwd: String?,
    val name: String?,
    val kind: BackgroundRunKind,
    val status: String?,
    val state: String?,
    val startedAt: Long,
    val pid: Long?,
)
