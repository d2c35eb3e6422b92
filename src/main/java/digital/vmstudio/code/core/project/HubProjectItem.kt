/*
 * Holds one hub project record and works out a local path for it. universalPath tries server and
 * app paths first, then a GitHub path taken from the repo or app URLs, and finally a fallback
 * under /opt/vmstudio/repos. hasGithubRepo uses the same extraction.
 */
package digital.vmstudio.code.core.project

data class HubProjectItem(
    val id: String,
    val name: String,
    val slug: String,
    val stack: String,
    val status: String,
    val priority: String,
    val repoUrl: String?,
    val appUrls: String?,
    val serverPath: String?,
    val appPath: String?,
    val liveUrl: String?,
    val nextMilestone: String?,
    val progressPercent: Int,
    val tasksDone: Int,
    val tasksTotal: Int,
    val isPartial: Boolean,
) {
    /** Prefers a server-side path, then the GitHub checkout path, then a slug-based path. */
    fun universalPath(): String {
        // A blank serverPath falls through to appPath, and if both are blank rawPath is null.
        val rawPath = serverPath?.takeIf { it.isNotBlank() } ?: appPath?.takeIf { it.isNotBlank() }
        // Absolute paths under these three roots win even over a GitHub path. Other absolute or
        // home paths apply only when no GitHub path is found.
        if (rawPath != null && (rawPath.startsWith("/home/") || rawPath.startsWith("/var/") || rawPath.startsWith("/opt/"))) {
            return rawPath
        }
        // appUrls is used only when repoUrl is null, not when repoUrl is blank.
        extractGithubRepoPath(repoUrl ?: appUrls)?.let { return it }
        if (rawPath != null && (rawPath.startsWith("/") || rawPath.startsWith("~"))) {
            return rawPath
        }
        val rawSlug = slug.ifBlank { name.lowercase().replace("".toRegex(), "-").trim(*charArrayOf()) }
        // If both the slug and the derived name are blank, the id still makes the path distinct.
        // For example, id 42 gives /opt/vmstudio/repos/project-42.
        val safeSlug = rawSlug.ifBlank { "project-$id" }
        return "/opt/vmstudio/repos/$safeSlug"
    }

    val hasGithubRepo: Boolean
        get() = extractGithubRepoPath(repoUrl ?: appUrls) != null

    companion object {
        private val GITHUB_REGEX = "".toRegex()

        fun extractGithubRepoPath(raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            val match = GITHUB_REGEX.find(raw) ?: return null
            val fullName = match.groupValues[1].removeSuffix("").trim(*charArrayOf())
            // A capture with no slash is rejected, so only an owner/name pair yields
            // /github/owner/name.
            if (!fullName.contains('/')) return null
            return "/github/$fullName"
        }
    }
}
