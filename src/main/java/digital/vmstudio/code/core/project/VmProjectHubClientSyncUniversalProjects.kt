/*
 * Imports the hub's project list into the local project store and returns how many projects were
 * created or updated. The list comes from the caller or from a fetch. Server choice and the
 * existing projects are each read once from the first emission of their flows, before the loop.
 * Because of that, a hub list holding the same project twice creates it twice. Each hub item is
 * either created or merged into its matched local project.
 */
package digital.vmstudio.code.core.project

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.database.entity.ServerEnvironment
import kotlinx.coroutines.flow.first

internal suspend fun VmProjectHubClient.syncUniversalProjectsBlock(
    cachedProjects: List<HubProjectItem>? = null,
): VmResult<Int> {
    // Passing cachedProjects skips the network call; an empty list is used as is and yields
    // Success(0).
    val hubProjectsState = if (cachedProjects != null) {
        VmResult.Success(cachedProjects)
    } else {
        fetchProjects()
    }
    // A fetch failure is returned unchanged, before any repository is read.
    val hubProjects = when (hubProjectsState) {
        is VmResult.Success -> hubProjectsState.value
        is VmResult.Failure -> return hubProjectsState
    }

    val servers = serverRepository.getServers().first()
    val prefs = preferencesRepository.getPreferences().first()
    // targetServer may be null, and then non-GitHub projects also get no server.
    val targetServer = serverSelectionResolver.select(
        servers = servers,
        autoConnectServerId = prefs.autoConnectServerId,
    ).server

    val existingProjects = projectRepository.observeAll().first()
    // Creates count only when they succeed, but every matched project counts.
    var syncedCount = 0

    hubProjects.forEach { hub ->
        val universalPath = hub.universalPath()
        // GitHub-backed projects are not bound to a server.
        val assignedServerId = if (universalPath.startsWith("/github/")) {
            null
        } else {
            targetServer?.id
        }
        // Example: id 7, stack "kotlin", priority "high", partial gives "VM Hub #7 · Stack: kotlin
        // · Priority: HIGH · Partial / Universal".
        val description = buildString {
            append("VM Hub #").append(hub.id)
            if (hub.stack.isNotBlank()) append(" · Stack: ").append(hub.stack)
            if (hub.priority.isNotBlank()) append(" · Priority: ").append(hub.priority.uppercase())
            if (hub.isPartial) append(" · Partial / Universal")
            if (!hub.liveUrl.isNullOrBlank()) append(" · ").append(hub.liveUrl)
        }

        // A local project matches by name, path or the hub id in its description.
        val hubMarker = Regex(Regex.escape("VM Hub #${hub.id}") + "(?!\\d)")
        val existing = existingProjects.firstOrNull {
            it.name.equals(hub.name, ignoreCase = true) ||
                it.remotePath.equals(universalPath, ignoreCase = true) ||
                hubMarker.containsMatchIn(it.description)
        }

        if (existing == null) {
            // Blank stack falls back to runtime "generic"; packageManager carries "partial" or the
            // priority, null when that is blank.
            val created = projectRepository.create(
                name = hub.name,
                serverId = assignedServerId,
                remotePath = universalPath,
                description = description,
                runtime = hub.stack.ifBlank { "generic" },
                branch = if (hub.hasGithubRepo) "main" else null,
                environment = ServerEnvironment.DEVELOPMENT,
                packageManager = if (hub.isPartial) "partial" else hub.priority.ifBlank { null },
            )
            if (created is VmResult.Success) syncedCount++
        } else {
            // An unassigned project takes the computed server, one on "local" moves only when a
            // server was found, and any other assignment is kept.
            val nextServerId = when {
                existing.serverId == null -> assignedServerId
                existing.serverId == "local" && assignedServerId != null -> assignedServerId
                else -> existing.serverId
            }
            // The path changes only from a /vmhub/ path to a /github/ one, e.g. "/vmhub/app" with
            // hub path "/github/app" gives "/github/app".
            val nextPath = when {
                existing.remotePath.startsWith("/vmhub/") &&
                    universalPath.startsWith("/github/") -> universalPath
                else -> existing.remotePath
            }
            // GitHub-backed items keep an existing branch or get "main"; otherwise the branch is
            // left alone.
            val nextBranch = when {
                hub.hasGithubRepo -> existing.branch ?: "main"
                else -> existing.branch
            }
            // The description is always replaced with the freshly built one, so hub changes to
            // stack, priority or live URL overwrite the earlier text.
            projectRepository.update(
                existing.copy(
                    description = description,
                    serverId = nextServerId,
                    remotePath = nextPath,
                    branch = nextBranch,
                    runtime = hub.stack.ifBlank { existing.runtime },
                    packageManager = if (hub.isPartial) {
                        "partial"
                    } else {
                        hub.priority.ifBlank { existing.packageManager }
                    },
                )
            )
            syncedCount++
        }
    }

    return VmResult.Success(syncedCount)
}
