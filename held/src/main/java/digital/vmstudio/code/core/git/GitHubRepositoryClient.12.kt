/*
 * Detects changes in a local workspace by walking every file under the folder and comparing its
 * modification time with a path-to-timestamp map read from an index file. Files missing from the
 * index count as added, newer files as modified, and index entries not met during the walk as
 * deleted.
 */
package digital.vmstudio.code.core.git

import java.io.File
import javax.inject.Singleton

@Singleton
class GitHubRepositoryClient {

    // Compares the files in a local workspace folder with the timestamps stored in an index file,
    // and lists which files were added, modified or deleted.
    fun scanLocalChanges(destinationDirectory: File): List<LocalFileChange> {
        val metaFile = File(destinationDirectory, ".github_workspace.json")
        // Without the workspace marker file, no changes are reported at all.
        if (!metaFile.exists()) return emptyList()

        val indexFile = File(destinationDirectory, ".github_index.json")
        val originalIndex = mutableMapOf<String, Long>()
        if (indexFile.exists()) {
            val content = indexFile.readText()
            // Reads every "path": digits pair out of the JSON text with a regex instead of a
            // parser, so any nesting is ignored.
            val regex = """"([^"]+)"\s*:\s*(\d+)""".toRegex()
            regex.findAll(content).forEach { match ->
                val path = match.groupValues[1]
                // A digit run too long for a Long falls back to 0, so any existing file at that
                // path counts as modified.
                val mtime = match.groupValues[2].toLongOrNull() ?: 0L
                originalIndex[path] = mtime
            }
        }

        val changes = mutableListOf<LocalFileChange>()
        val currentFiles = mutableSetOf<String>()

        val walk = destinationDirectory.walkTopDown()
        for (file in walk) {
            if (file.isFile) {
                val relativePath = file.relativeTo(destinationDirectory).path.replace('\\', '/')
                if (relativePath == ".github_workspace.json" || relativePath == ".github_index.json") continue
                if (relativePath.startsWith(".git/") || relativePath.startsWith("build/") || 
                    relativePath.startsWith(".gradle/") || relativePath.startsWith(".idea/")) continue

                currentFiles.add(relativePath)

                val origMTime = originalIndex[relativePath]
                if (origMTime == null) {
                    changes.add(LocalFileChange(relativePath, LocalFileChange.ChangeType.ADDED, file))
                } else {
                    val currMTime = file.lastModified()
                    // One second of slack absorbs coarse filesystem timestamps. With an index
                    // value of 5000, a time of 5800 counts as unchanged and 6001 as modified, and
                    // older times never count.
                    if (currMTime > origMTime + 1000) {
                        changes.add(LocalFileChange(relativePath, LocalFileChange.ChangeType.MODIFIED, file))
                    }
                }
            }
        }

        for ((path, _) in originalIndex) {
            if (!currentFiles.contains(path)) {
                // A deleted entry has no file on disk, so it carries null.
                changes.add(LocalFileChange(path, LocalFileChange.ChangeType.DELETED, null))
            }
        }

        return changes
    }
}
