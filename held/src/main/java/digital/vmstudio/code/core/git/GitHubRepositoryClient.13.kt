/*
 * Pushes a workspace directory's changed files to a GitHub repository over the REST API. The only
 * method reads the repository name and branch from a JSON marker file in the directory and calls
 * scanLocalChanges. It then tries a chain of Git Data calls: read ref, read commit, create blobs,
 * create tree, create commit and update ref. Any step that fails or returns unparsable JSON leaves
 * the commit SHA null, which sends every changed file down a per-file path instead. On success it
 * rewrites an index of file modification times and the marker metadata, and the token from
 * readToken is wiped in a finally block whatever the outcome.
 */
package digital.vmstudio.code.core.git

import android.util.Base64
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * One injected instance is shared, and the class holds no state besides the HTTP client, so
 * concurrent syncs share only that client.
 */
@Singleton
class GitHubRepositoryClient @Inject constructor(
    private val httpClient: VmHttpClient
) {
    /**
     * Pushes the local changes of a phone-cloned workspace to GitHub, committing through the
     * Git Data API and falling back to the Contents API one file at a time.
     */
    suspend fun syncPhoneRepositoryToGitHub(
        repoDirectory: File,
        commitMessage: String,
        branch: String?,
        onProgress: (String) -> Unit
    ): VmResult<GitHubSyncResult> {
        // Find marker metadata
        val marker = File(repoDirectory, ".github_workspace.json")
        // A missing marker fails before any token read or network call, so directories not set up
        // this way never touch GitHub.
        if (!marker.exists()) {
            return VmResult.Failure(VmError.FileSystem(
                userMessage = "Not a valid phone-cloned GitHub workspace",
                technicalMessage = "Missing .github_workspace.json",
                path = repoDirectory.absolutePath
            ))
        }

        // The try is an expression. Parse errors return a failure carrying the exception message
        // instead of throwing to the caller.
        val metadata = try {
            JSONObject(marker.readText())
        } catch (e: Exception) {
            return VmResult.Failure(VmError.FileSystem(
                userMessage = "Corrupt workspace metadata",
                technicalMessage = e.message,
                path = marker.absolutePath
            ))
        }

        // optString gives an empty string for an absent key, so isBlank rejects both a missing
        // name and a whitespace-only one.
        val repoFullName = metadata.optString("repoFullName")
        if (repoFullName.isBlank()) {
            return VmResult.Failure(VmError.FileSystem(
                userMessage = "Invalid repository metadata",
                technicalMessage = "Missing repoFullName in workspace metadata",
                path = marker.absolutePath
            ))
        }

        // Precedence is argument, then metadata, then a default. For example, branch " " with
        // metadata branch "dev" yields "dev", and if both are blank it yields "main".
        val targetBranch = branch?.takeIf { it.isNotBlank() }
            ?: metadata.optString("branch").takeIf { it.isNotBlank() }
            ?: "main"

        onProgress("Scanning for modified files on phone...")
        val changedFiles = scanLocalChanges(repoDirectory)
        // With nothing changed the result is a success with a null SHA and zero files, and neither
        // the token, the index nor the metadata is touched.
        if (changedFiles.isEmpty()) {
            return VmResult.Success(
                GitHubSyncResult(
                    repoFullName = repoFullName,
                    branch = targetBranch,
                    commitSha = null,
                    filesSynced = 0,
                    message = "Working tree clean; no changes to commit."
                )
            )
        }

        // The when either unwraps the token or returns the token error straight away, before the
        // try, so no wipe is needed on that path.
        val secret = when (val tokenResult = readToken()) {
            is VmResult.Success -> tokenResult.value
            is VmResult.Failure -> return VmResult.Failure(tokenResult.error)
        }

        val result = try {
            val token = secret.useAsString { it.trim() }

            // Attempt to use Git Data API for multi-file commit
            onProgress("Querying latest branch ref on GitHub...")
            // The same URL is reused later for the PATCH that moves the branch. Only the branch is
            // passed through encodeParam, while repoFullName is inserted as stored.
            val refUrl = "https://api.github.com/repos/$repoFullName/git/ref/heads/${encodeParam(targetBranch)}"
            val refRequest = Request.Builder()
                .url(refUrl)
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build()

            val refResponse = httpClient.execute(refRequest, RetryPolicy.NONE)
            // An HTTP failure or a body without object.sha gives null rather than an error, which
            // skips straight to the per-file path.
            val currentHeadSha = if (refResponse is VmResult.Success) {
                runCatching {
                    JSONObject(refResponse.value).getJSONObject("object").getString("sha")
                }.getOrNull()
            } else {
                null
            }

            // This is the single switch for the per-file path: it only becomes non-null after the
            // ref update succeeds.
            var committedSha: String? = null

            if (currentHeadSha != null) {
                // Get latest commit tree sha
                val commitRequest = Request.Builder()
                    .url("https://api.github.com/repos/$repoFullName/git/commits/$currentHeadSha")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()

                val commitResponse = httpClient.execute(commitRequest, RetryPolicy.NONE)
                // The head commit's tree becomes base_tree below, so files not listed in the new
                // tree keep their current content on the branch.
                val currentTreeSha = if (commitResponse is VmResult.Success) {
                    runCatching {
                        JSONObject(commitResponse.value).getJSONObject("tree").getString("sha")
                    }.getOrNull()
                } else {
                    null
                }

                if (currentTreeSha != null) {
                    // Create blobs
                    val treeItems = JSONArray()
                    var blobFailed = false
                    // Blobs are created in change order. One deletion anywhere stops the loop even
                    // if earlier blobs were uploaded, and then every file goes through the
                    // per-file path.
                    for ((idx, change) in changedFiles.withIndex()) {
                        onProgress("Uploading file ${idx + 1}/${changedFiles.size}: ${change.relativePath}")
                        if (change.type == LocalFileChange.ChangeType.DELETED) {
                            blobFailed = true // Deletions fall back to the Contents API
                            break
                        }
                        // A change without a file uploads an empty blob, and Base64 with NO_WRAP
                        // keeps the JSON string free of line breaks.
                        val content = change.file?.readBytes() ?: ByteArray(0)
                        val base64Content = Base64.encodeToString(content, Base64.NO_WRAP)

                        val blobJson = JSONObject()
                            .put("content", base64Content)
                            .put("encoding", "base64")

                        val blobRequest = Request.Builder()
                            .url("https://api.github.com/repos/$repoFullName/git/blobs")
                            .post(blobJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .header("Authorization", "Bearer $token")
                            .header("Accept", "application/vnd.github+json")
                            .header("X-GitHub-Api-Version", "2022-11-28")
                            .build()

                        val blobResponse = httpClient.execute(blobRequest, RetryPolicy.NONE)
                        if (blobResponse is VmResult.Failure) {
                            blobFailed = true
                            break
                        }
                        // Only a Success reaches this cast because a Failure broke out above. A
                        // body lacking "sha" throws JSONException here, which the outer catch
                        // turns into a Network failure rather than the per-file path.
                        val blobSha = JSONObject((blobResponse as VmResult.Success).value).getString("sha")
                        treeItems.put(
                            JSONObject()
                                .put("path", change.relativePath)
                                .put("mode", "100644") // standard file mode
                                .put("type", "blob")
                                .put("sha", blobSha)
                        )
                    }

                    // Both checks must hold: no break occurred and every change produced exactly
                    // one tree item.
                    if (!blobFailed && treeItems.length() == changedFiles.size) {
                        // Create new tree
                        onProgress("Assembling Git Tree on GitHub...")
                        val treeJson = JSONObject()
                            .put("base_tree", currentTreeSha)
                            .put("tree", treeItems)

                        val treeRequest = Request.Builder()
                            .url("https://api.github.com/repos/$repoFullName/git/trees")
                            .post(treeJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .header("Authorization", "Bearer $token")
                            .header("Accept", "application/vnd.github+json")
                            .header("X-GitHub-Api-Version", "2022-11-28")
                            .build()

                        val treeResponse = httpClient.execute(treeRequest, RetryPolicy.NONE)
                        val newTreeSha = if (treeResponse is VmResult.Success) {
                            runCatching { JSONObject(treeResponse.value).getString("sha") }.getOrNull()
                        } else {
                            null
                        }
                        if (newTreeSha != null) {
                            // Create commit
                            onProgress("Creating Commit on GitHub...")
                            // The single parent is the head read at the start, so the new commit
                            // sits directly on top of what the branch pointed to then.
                            val createCommitJson = JSONObject()
                                .put("message", commitMessage)
                                .put("tree", newTreeSha)
                                .put("parents", JSONArray().put(currentHeadSha))

                            val createCommitRequest = Request.Builder()
                                .url("https://api.github.com/repos/$repoFullName/git/commits")
                                .post(createCommitJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                                .header("Authorization", "Bearer $token")
                                .header("Accept", "application/vnd.github+json")
                                .header("X-GitHub-Api-Version", "2022-11-28")
                                .build()

                            val createCommitResponse = httpClient.execute(createCommitRequest, RetryPolicy.NONE)
                            val newCommitSha = if (createCommitResponse is VmResult.Success) {
                                runCatching { JSONObject(createCommitResponse.value).getString("sha") }.getOrNull()
                            } else {
                                null
                            }
                            if (newCommitSha != null) {
                                // Update branch ref
                                onProgress("Updating $targetBranch reference...")
                                // With force false GitHub only accepts a fast-forward. If the
                                // branch moved since the ref was read, the PATCH fails,
                                // committedSha stays null and the per-file path runs.
                                val updateRefJson = JSONObject()
                                    .put("sha", newCommitSha)
                                    .put("force", false)

                                val updateRefRequest = Request.Builder()
                                    .url(refUrl)
                                    .patch(updateRefJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                                    .header("Authorization", "Bearer $token")
                                    .header("Accept", "application/vnd.github+json")
                                    .header("X-GitHub-Api-Version", "2022-11-28")
                                    .build()

                                val updateRefResponse = httpClient.execute(updateRefRequest, RetryPolicy.NONE)
                                if (updateRefResponse is VmResult.Success) {
                                    committedSha = newCommitSha
                                }
                            }
                        }
                    }
                }
            }

            if (committedSha == null) {
                // Fallback: Sync files one by one via Contents API
                onProgress("Syncing ${changedFiles.size} file(s) via GitHub Contents API...")
                // Each file becomes its own commit through putFileContent, with the path appended
                // to the message, e.g. "Fix bug (src/App.kt)". Files are read as text, and a null
                // file sends an empty string. The first failure returns at once, leaving earlier
                // files committed and the index and metadata unchanged.
                for ((idx, change) in changedFiles.withIndex()) {
                    onProgress("Syncing ${idx + 1}/${changedFiles.size}: ${change.relativePath}")
                    val content = change.file?.readText() ?: ""
                    val commitMsg = "$commitMessage (${change.relativePath})"
                    val putResult = putFileContent(
                        repoFullName = repoFullName,
                        path = change.relativePath,
                        content = content,
                        commitMessage = commitMsg,
                        branch = targetBranch
                    )
                    if (putResult is VmResult.Failure) {
                        return VmResult.Failure(putResult.error)
                    }
                }
                // A fixed string is recorded as the SHA, so the result and metadata hold no real
                // commit id on this path.
                committedSha = "contents-api"
            }

            // Save updated index mtimes as the new baseline
            val indexFile = File(repoDirectory, ".github_index.json")
            val newIndexJson = JSONObject()
            // Every regular file is indexed, not only the changed ones. Backslashes are turned
            // into slashes so keys match across platforms, e.g. "src\Main.kt" becomes
            // "src/Main.kt". The marker, the index itself and anything under .git/ are excluded.
            repoDirectory.walkTopDown().forEach { file ->
                if (file.isFile) {
                    val relPath = file.relativeTo(repoDirectory).path.replace('\\', '/')
                    if (relPath != ".github_workspace.json" && relPath != ".github_index.json" && !relPath.startsWith(".git/")) {
                        newIndexJson.put(relPath, file.lastModified())
                    }
                }
            }
            // The index is written before the marker, so a failure between the two writes leaves
            // new mtimes alongside the old lastCommitSha.
            indexFile.writeText(newIndexJson.toString())

            // Save updated commit SHA in metadata
            metadata.put("lastSyncedAtMillis", System.currentTimeMillis())
            metadata.put("lastCommitSha", committedSha)
            // Indent 2 keeps the marker readable. lastSyncedAtMillis and lastCommitSha overwrite
            // any earlier values while the other metadata keys are kept.
            marker.writeText(metadata.toString(2))

            onProgress("Sync complete!")
            VmResult.Success(
                GitHubSyncResult(
                    repoFullName = repoFullName,
                    branch = targetBranch,
                    commitSha = committedSha,
                    filesSynced = changedFiles.size,
                    message = "Successfully committed & pushed ${changedFiles.size} file(s) to $repoFullName ($targetBranch)"
                )
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope stops instead of receiving
            // a failure result.
            throw e
        } catch (e: Exception) {
            // Any other exception, including file IO and JSON errors, is reported as a Network
            // error with only the exception message kept.
            VmResult.Failure(VmError.Network(
                userMessage = "Failed to sync local repository to GitHub",
                technicalMessage = e.message
            ))
        } finally {
            // The wipe runs on every exit from the try: success, the early return in the per-file
            // loop, caught errors and cancellation.
            secret.wipe()
        }

        return result
    }
}
