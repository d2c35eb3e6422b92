/*
 * Calls the GitHub REST API to cancel an Actions workflow run and to add a Gradle build workflow
 * to a repository. Both paths return VmResult, and any failure from a step is returned unchanged
 * so later steps are skipped. Cancelling reads a token first and always calls wipe on it in a
 * finally block. Scaffolding first lists the branch tree, then checks the root file names, and
 * only then writes the workflow YAML, with the branch name placed in its push and pull_request
 * triggers.
 */
package digital.vmstudio.code.core.git

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
public class GitHubRepositoryClient(
    private val httpClient: VmHttpClient,
) {
    /** Cancel a workflow run via the GitHub Actions API. */
    public suspend fun cancelWorkflowRun(
        repoFullName: String,
        runId: Long,
    ): VmResult<Unit> {
        // The token is read before the try block, so a failed read returns at once and leaves
        // nothing to wipe.
        val secret =
            when (val result = readToken()) {
                is VmResult.Success -> result.value
                is VmResult.Failure -> return result
            }
        // The finally block runs on every exit after the token is read, including a failed request
        // or a thrown exception.
        try {
            // Trimming drops surrounding whitespace, such as a trailing newline, before the token
            // goes into the Authorization header.
            val token = secret.useAsString { it.trim() }
            // repoFullName is inserted as given, so it must already have the owner/name form;
            // owner/repo with run 42 gives .../repos/owner/repo/actions/runs/42/cancel.
            val url = "https://api.github.com/repos/$repoFullName/actions/runs/$runId/cancel"
            // Builds a POST with an empty JSON body, bearer authentication, the GitHub JSON media
            // type and a fixed API version header.
            val request =
                Request.Builder()
                    .url(url)
                    .post("".toRequestBody("application/json".toMediaType()))
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .build()
            // RetryPolicy.NONE is passed, so this call sends the cancel request with no retry
            // setting.
            val res = httpClient.execute(request, RetryPolicy.NONE)
            // The response body is dropped: a success becomes Unit and a failure is returned as it
            // is.
            return when (res) {
                is VmResult.Failure -> res
                is VmResult.Success -> VmResult.Success(Unit)
            }
        } finally {
            secret.wipe()
        }
    }

    /** Scaffold a default Android CI/CD GitHub Actions workflow YAML if the tree is an Android project. */
    public suspend fun createDefaultAndroidWorkflow(
        repoFullName: String,
        branch: String = "main",
    ): VmResult<Unit> {
        // 1. Audit the tree to check if it's an Android project
        val tree =
            when (val result = getRepositoryTree(repoFullName, branch)) {
                is VmResult.Failure -> return result
                is VmResult.Success -> result.value
            }

        // Keeps only file entries at the repository root. For example, gradlew is kept, but
        // app/build.gradle and directory entries are dropped.
        val rootFiles =
            tree.asSequence()
                .filter { it.type == "blob" && !it.path.contains('/') }
                .map { it.path }
                .toSet()

        // Needs gradlew plus at least one of the four Gradle files. Having gradlew and
        // settings.gradle.kts gives true, while build.gradle without gradlew gives false.
        val isAndroid =
            rootFiles.contains("gradlew") &&
                (
                    rootFiles.contains("settings.gradle") ||
                        rootFiles.contains("settings.gradle.kts") ||
                        rootFiles.contains("build.gradle") ||
                        rootFiles.contains("build.gradle.kts")
                )

        // On a failed check the method returns before anything is written to the repository.
        if (!isAndroid) {
            return VmResult.Failure(
                VmError.Validation(
                    message = "This repository is not an Android/Gradle project",
                    hint = "Select a repository with a root Gradle wrapper and build files, or configure a workflow for this repository's language.",
                ),
            )
        }

        // 2. Formulate the workflow YAML
        val workflowYaml =
            """
            name: Android CI / CD Build

            on:
              push:
                branches: [ $branch ]
              pull_request:
                branches: [ $branch ]
              workflow_dispatch:

            jobs:
              build:
                name: Assemble APK
                runs-on: ubuntu-latest
                steps:
                  - name: Checkout Repository
                    uses: actions/checkout@v4

                  - name: Set up JDK 17
                    uses: actions/setup-java@v4
                    with:
                      distribution: 'temurin'
                      java-version: '17'

                  - name: Setup Gradle
                    uses: gradle/actions/setup-gradle@v3

                  - name: Make gradlew executable
                    run: test -f ./gradlew || { echo "::error::Gradle wrapper is missing at the repository root"; exit 1; }; chmod +x ./gradlew

                  - name: Build Debug APK
                    run: ./gradlew assembleDebug --no-daemon --stacktrace

                  - name: Upload Build Artifacts
                    uses: actions/upload-artifact@v4
                    with:
                      name: app-debug-apk
                      path: '**/build/outputs/apk/debug/*.apk'
                      retention-days: 7
        """.trimIndent()

        // 3. Post file to remote
        return putFileContent(
            repoFullName = repoFullName,
            path = ".github/workflows/android.yml",
            content = workflowYaml,
            commitMessage = "ci: add GitHub Actions Android CI/CD pipeline",
            branch = branch,
        )
    }

}
