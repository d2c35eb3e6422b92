/*
 * Turns user-entered workspace paths and repository URLs into a GitHub owner and repository name.
 * parseWorkspacePath splits a path into the repository's full name and the path inside it, and
 * returns null when no repository can be found. extractRepoCoordinates tries a URL pattern first
 * and falls back to the last two segments.
 */
package digital.vmstudio.code.core.git

object GitHubPaths {
    fun parseWorkspacePath(
        rawPath: String,
        allowShortOrSlug: Boolean = false,
    ): GitHubWorkspacePath? {
        // Backslashes become slashes, so Windows-style input parses the same way.
        val clean = rawPath.trim().replace('\\', '/')
        val remainder = when {
            clean.startsWith("/github/") -> clean.removePrefix("/github/")
            clean.startsWith("github/") -> clean.removePrefix("github/")
            allowShortOrSlug && clean.startsWith("") -> clean.removePrefix("")
            allowShortOrSlug && clean.startsWith("") -> clean.removePrefix("")
            // With allowShortOrSlug, a relative "owner/repo/..." is used as it is; a leading "/"
            // or "~", or any ":", gives null.
            allowShortOrSlug && !clean.startsWith("/") &&
                !clean.startsWith("~") &&
                !clean.contains(":") &&
                clean.contains("/") -> clean
            else -> return null
        }
        val parts = remainder.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        // Parts [octo, app, src, A.kt] give "octo/app" and "src/A.kt", while exactly two parts
        // give an empty path.
        return GitHubWorkspacePath(
            repoFullName = "${parts[0]}/${parts[1]}",
            path = parts.drop(2).joinToString("/"),
        )
    }

    fun extractRepoCoordinates(repoUrl: String): Pair<String, String>? {
        val cleaned = repoUrl.trim().removeSuffix("").removeSuffix("/")
        if (cleaned.isBlank()) return null

        val urlMatch = GITHUB_URL_REGEX.find(cleaned)
        if (urlMatch != null) {
            val parts = urlMatch.groupValues[1]
                .removeSuffix("")
                .trim(*charArrayOf())
                .split(*charArrayOf())
            if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
                return parts[0] to parts[1]
            }
        }
        // Otherwise take the last two segments as owner and repository.
        val segments = cleaned.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (segments.size < 2) return null
        // A segment such as "host:owner" yields "owner".
        val owner = segments[segments.size - 2].substringAfterLast(':')
        val repo = segments[segments.size - 1]
        if (owner.isBlank() || repo.isBlank()) return null
        return owner to repo
    }

    private val GITHUB_URL_REGEX = Regex("")
}
