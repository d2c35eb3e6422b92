/*
 * Downloads a GitHub repository as a zip archive and unpacks it into a local directory, returning
 * that directory wrapped in a VmResult. The single suspend method checks the repository slug and
 * reads an optional token. It then picks either an authenticated API URL or a public archive URL
 * and streams the download to a temporary zip beside the destination. Entries are extracted into a
 * hidden staging folder under entry-count and byte limits, and only then is the old destination
 * replaced and given an index and a marker file. Temporary files and the token are cleaned up on
 * every outcome.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.model.Secret
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Request
import org.json.JSONObject

/**
 * One shared instance is used; the class keeps no mutable fields, so concurrent clones share only
 * the HTTP client.
 */
@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient,
) {
    // Clones a GitHub repository into phone storage: reads an optional token, downloads the zip
    // archive, unpacks it into a staging folder and then moves it into place with small marker files.
    suspend fun cloneRepositoryToPhone(
        repoFullName: String,
        destinationDirectory: File,
        ref: String?,
        allowUnauthenticatedPublicFallback: Boolean,
        onProgress: (String) -> Unit,
    ): VmResult<File> {
        // Returning here happens before any directory is created, so a bad slug leaves storage
        // untouched.
        invalidRepoSlugError(repoFullName)?.let { return VmResult.Failure(it) }

        // A token-read failure aborts only when the public fallback is off; otherwise the clone
        // goes on anonymously with a null token.
        val token: Secret? = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> if (allowUnauthenticatedPublicFallback) null else return tokenResult
        }

        // Temporaries sit in the same parent as the destination, so the later renameTo stays
        // within one directory.
        val parentDir = destinationDirectory.parentFile ?: destinationDirectory
        if (!parentDir.exists()) parentDir.mkdirs()
        
        // The millisecond suffix keeps repeated clones of the same name apart, giving for example
        // repo_<millis>.zip and .stage_<millis>_repo.
        val tempZipFile = File(parentDir, "${destinationDirectory.name}_${System.currentTimeMillis()}.zip")
        val tempStageDir = File(parentDir, ".stage_${System.currentTimeMillis()}_${destinationDirectory.name}")

        return try {
            // A token that is blank after trimming counts as no token at all.
            val tokenPlain = token?.useAsString { it.trim() }
            val cleanRef = ref?.trim()?.takeIf { it.isNotEmpty() }
            val hasToken = !tokenPlain.isNullOrBlank()
            
            // With a token and ref "dev", this uses the API zipball/dev. With a token and no ref,
            // the API picks its default branch. With no token and no ref, it fetches
            // archive/refs/heads/main.zip, and any ref is then treated as a branch name.
            val archiveUrl = if (hasToken && cleanRef != null) {
                "https://api.github.com/repos/$repoFullName/zipball/$cleanRef"
            } else if (hasToken) {
                "https://api.github.com/repos/$repoFullName/zipball"
            } else {
                val cleanBranch = cleanRef ?: "main"
                "https://github.com/$repoFullName/archive/refs/heads/$cleanBranch.zip"
            }

            onProgress("Downloading repository archive from GitHub...")
            
            val requestBuilder = Request.Builder()
                .url(archiveUrl)
            // GitHub API headers are sent only with a token; the public archive URL gets a plain
            // request.
            if (hasToken) {
                requestBuilder.header("Authorization", "Bearer $tokenPlain")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
            }
            val request = requestBuilder.build()
            
            // A download failure is returned unchanged as the value of the try expression.
            val downloadResult = httpClient.download(request, tempZipFile)
                if (downloadResult is VmResult.Failure) {
                    downloadResult
                } else {
                    onProgress("Unpacking files into phone storage...")
                    tempStageDir.mkdirs()
                    
                    var fileCount = 0
                    var zipEntryCount = 0
                    var totalUncompressedBytes = 0L
                    // The cap is 524,288,000 bytes summed over all entries. It is checked while
                    // bytes are written, so an oversized archive fails partway through rather than
                    // after filling storage.
                    val maxUncompressedBytes = 500L * 1024L * 1024L
                    val maxZipEntries = 20_000
                    val indexObj = JSONObject()
                    ZipInputStream(FileInputStream(tempZipFile)).use { zipIn ->
                        var zipEntry = zipIn.nextEntry
                        val buffer = ByteArray(16 * 1024)
                        
                        while (zipEntry != null) {
                            zipEntryCount += 1
                            // The count rises before any path check, so skipped and directory
                            // entries also count toward the 20,000 limit.
                            if (zipEntryCount > maxZipEntries) {
                                throw IOException("Archive contains too many entries (exceeds $maxZipEntries)")
                            }

                            val entryNameRaw = zipEntry.name
                            // Backslash separators are normalised so such entries split the same
                            // way.
                            val entryName = entryNameRaw.replace('\\', '/')

                            // Strip the first path segment
                            val parts = entryName.split('/', limit = 2)
                            // GitHub archives wrap everything in one top-level folder, so
                            // "owner-repo-abc/src/Main.kt" becomes "src/Main.kt". The bare
                            // "owner-repo-abc/" entry leaves an empty second part and is skipped.
                            if (parts.size > 1 && parts[1].isNotBlank()) {
                                val relativePath = parts[1]
                                val outFile = safeZipEntryFile(tempStageDir, relativePath)
                                if (outFile == null) {
                                    // Unsafe entry path — skip entry
                                } else if (!zipEntry.isDirectory) {
                                    outFile.parentFile?.mkdirs()

                                    FileOutputStream(outFile).use { fos ->
                                        var len: Int
                                        // read returns -1 at the end of the current entry, so this
                                        // loop copies exactly one entry.
                                        while (zipIn.read(buffer).also { len = it } >= 0) {
                                            totalUncompressedBytes += len.toLong()
                                            if (totalUncompressedBytes > maxUncompressedBytes) {
                                                throw IOException("Archive exceeds uncompressed limit of ${maxUncompressedBytes / (1024 * 1024)} MB")
                                            }
                                            fos.write(buffer, 0, len)
                                        }
                                    }
                                    // Only regular files are counted, and each is indexed by its
                                    // relative path with its modification time taken after
                                    // writing.
                                    fileCount++

                                    indexObj.put(relativePath, outFile.lastModified())
                                } else {
                                    outFile.mkdirs()
                                }
                            }
                            // Closing the entry skips any unread bytes so that nextEntry starts at
                            // the following header.
                            zipIn.closeEntry()
                            zipEntry = zipIn.nextEntry
                        }
                    }

                    // The old destination is deleted only after the whole archive is extracted, so
                    // an earlier failure leaves the existing copy intact.
                    if (destinationDirectory.exists()) {
                        destinationDirectory.deleteRecursively()
                    }
                    // If renameTo returns false, the staging folder is copied over the destination
                    // and then removed.
                    val renamed = tempStageDir.renameTo(destinationDirectory)
                    if (!renamed) {
                        destinationDirectory.mkdirs()
                        tempStageDir.copyRecursively(destinationDirectory, overwrite = true)
                        tempStageDir.deleteRecursively()
                    }

                    // The index and marker are written after the move so they land in the final
                    // folder, and neither is listed in the index.
                    val indexFile = File(destinationDirectory, ".github_index.json")
                    indexFile.writeText(indexObj.toString())

                    val markerFile = File(destinationDirectory, ".github_workspace.json")
                    markerFile.writeText(
                        """
                        {
                            "repoFullName": "$repoFullName",
                            "branch": "${cleanRef ?: "main"}",
                            "clonedAtMillis": ${System.currentTimeMillis()},
                            "fileCount": $fileCount
                        }
                        """.trimIndent()
                    )
                    
                    onProgress("Unpacked $fileCount files to phone memory.")
                    VmResult.Success(destinationDirectory)
                }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception, including the entry and size limit errors, becomes a
            // FileSystem failure carrying the destination path.
            VmResult.Failure(VmError.FileSystem(
                "Failed to unpack repository to phone memory",
                e.message,
                path = destinationDirectory.absolutePath,
            ))
        } finally {
            // This also runs after success; by then the staging folder has normally been renamed
            // or deleted, and the token is wiped whenever one was read.
            if (tempZipFile.exists()) tempZipFile.delete()
            if (tempStageDir.exists()) tempStageDir.deleteRecursively()
            token?.wipe()
        }
    }
}
