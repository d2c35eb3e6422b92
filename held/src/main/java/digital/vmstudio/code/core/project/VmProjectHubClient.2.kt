/*
 * Reconciles cluster nodes into saved SSH servers, then seeds or re-routes projects.
 * syncFleetToLocalRepositories fetches nodes unless a list is passed in, and saves one ServerDraft
 * for each reachable node. It then creates any missing default projects and moves Linux-path
 * projects onto the VPS server id. lastFleetSyncMillis is shared across calls and limits unforced
 * syncs to one a minute.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.SshAuthMethod
import digital.vmstudio.code.core.ssh.model.ServerDraft
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class VmProjectHubClient(
    private val authStore: VmProjectAuthStore,
    private val http: OkHttpClient = OkHttpClient()
) {
    /**
     * Epoch millis of the last completed sync; it starts at 0, so the first call always passes the
     * throttle.
     */
    private val lastFleetSyncMillis = AtomicLong(0L)

    suspend fun syncFleetToLocalRepositories(
        force: Boolean = false,
        cachedNodes: List<ClusterNode>? = null
    ): VmResult<Int> = withContext(Dispatchers.IO) {
        var count = 0
        val now = System.currentTimeMillis()
        // Throttling applies only when the call is neither forced nor given nodes; a call 30_000
        // ms after the last sync returns Success(0) without touching any repository.
        if (!force && cachedNodes == null && now - lastFleetSyncMillis.get() < 60_000L) {
            return@withContext VmResult.Success(0)
        }

        val effectiveNodes = cachedNodes ?: run {
            // A failed fetch becomes an empty list, so the project steps below still run.
            when (val nodesResult = fetchClusterNodes()) {
                is VmResult.Success -> nodesResult.value
                is VmResult.Failure -> emptyList()
            }
        }
        // Servers are keyed by id so each node matches the server saved under the same id; if the
        // read fails, every node is treated as new.
        val existingServers = try {
            serverRepository.getServers().first().associateBy { it.id }
        } catch (e: Exception) {
            emptyMap()
        }

        for (node in effectiveNodes) {
            if (node.id.isBlank() || node.id == "unknown") continue
            val existing = existingServers[node.id]
            // Uses ip when it is non-blank and otherwise tailscaleIp; nodes with neither are
            // skipped.
            val host = node.ip?.takeIf { it.isNotBlank() } ?: node.tailscaleIp
            if (host.isNullOrBlank()) continue

            // Saved values take priority over node values, and autoConnect is true only for
            // servers that already exist. A blank saved username becomes "deploy"; a new node
            // whose id contains "vps" gets "root".
            val draft = ServerDraft(
                id = existing?.id ?: node.id,
                name = existing?.name ?: node.name,
                host = host,
                port = existing?.port?.toString() ?: "22",
                username = existing?.username?.ifBlank { "deploy" } ?: if (node.id.contains("vps")) "root" else "deploy",
                authMethod = SshAuthMethod.PRIVATE_KEY,
                autoConnect = existing != null
            )
            val result = serverRepository.save(draft)
            // Counts successful saves only, not nodes seen.
            if (result is VmResult.Success) count++
        }

        // Auto-create local repositories for the default fleet projects if none exist
        val existingProjects = try {
            projectRepository.observeAll().first()
        } catch (e: Exception) {
            emptyList()
        }

        val vpsId = "vps_vmstudio_cloud_sovereign"
        val defaultProjects = listOf(
            Triple("SiteOne.example", vpsId, "/home/siteone/htdocs/siteone.example"),
            Triple("SiteTwo.example", vpsId, "/home/sitetwo/htdocs/sitetwo.example"),
            Triple("SiteThree.example", vpsId, "/home/sitethree/htdocs/sitethree.example"),
            Triple("x-codes (GitHub)", vpsId, "/github/vmai-plugins/xcode")
        )

        defaultProjects.forEach { (name, serverId, remotePath) ->
            val existing = existingProjects.find { it.name.equals(name, ignoreCase = true) }
            if (existing == null) {
                projectRepository.create(
                    name = name,
                    serverId = serverId,
                    remotePath = remotePath,
                    description = "Fleet project auto-synced from X-Brain",
                    branch = "main"
                )
            } else if (existing.remotePath.startsWith("/home/") && existing.serverId != vpsId) {
                // Route projects under /home/ to the VPS
                projectRepository.update(existing.copy(serverId = vpsId))
            }
        }

        // Route Linux-path projects that point at a local or LAN machine to the VPS
        existingProjects.forEach { p ->
            val isLinuxPath = p.remotePath.startsWith("/home/") || p.remotePath.startsWith("/var/") || p.remotePath.startsWith("/opt/")
            val isLocalOrLan = p.serverId == null || p.serverId == "laptop-msi" || p.serverId == "laptop-gpu" || p.serverId == "local"
            // Iterates the list read before creation, so projects created above are not revisited
            // here.
            if (isLinuxPath && isLocalOrLan) {
                projectRepository.update(p.copy(serverId = vpsId))
            }
        }

        // The time is set only after all steps finish, so a sync that throws does not start the
        // one-minute window.
        lastFleetSyncMillis.set(System.currentTimeMillis())
        VmResult.Success(count)
    }

}
