/*
 * Scans the app's projects folder for cloned repositories and publishes them to the GitHub
 * settings UI state. Each folder's workspace marker JSON supplies the name, branch and sync time,
 * and a local change scan gives the pending count.
 */
package digital.vmstudio.code.feature.settings

import android.content.Context
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.io.File

internal fun loadPhoneProjects(context: Context, model: GitHubSettingsViewModel) {
    try {
        // Uses internal storage when external app storage is unavailable.
        val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
        val projectsDir = File(baseDir, "projects")
        val foundDirs = model.github.listClonedRepositories(projectsDir)
        // Folders without a readable workspace marker are skipped.
        val cloned = foundDirs.mapNotNull { dir ->
            val marker = File(dir, ".github_workspace.json")
            if (!marker.exists()) return@mapNotNull null
            // A bad marker or a failed change scan drops only that folder.
            runCatching {
                val json = JSONObject(marker.readText())
                val changes = model.github.scanLocalChanges(dir)
                PhoneClonedProject(
                    repoFullName = json.optString("repoFullName", dir.name),
                    folderName = dir.name,
                    directory = dir,
                    branch = json.optString("branch", "main"),
                    pendingChangesCount = changes.size,
                    lastSyncedMillis = json.optLong(
                        "lastSyncedAtMillis",
                        json.optLong("clonedAtMillis", 0L),
                    ),
                )
            }.getOrNull()
        }
        // Replaces the whole list; an earlier exception leaves the old list in place.
        model._uiState.update { it.copy(phoneProjects = cloned) }
    } catch (_: Exception) {
    }
}
