/*
 * Finds APK artifacts for a project and publishes them as the view model's apkArtifacts list.
 * GitHub projects are read from the repository's workflow artifacts. Other projects are read by
 * listing fixed build output folders on the server.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.git.GitHubPaths
import digital.vmstudio.code.core.project.Project

class ProjectDetailApkScanner(private val viewModel: ProjectDetailViewModel) {
    suspend fun scan(isGithub: Boolean, proj: Project, basePath: String, srvId: String) {
        val artifacts = mutableListOf<ApkArtifact>()
        if (isGithub) {
            // If the remote path does not parse into a repository, an empty list is published.
            val slug = GitHubPaths.parseWorkspacePath(proj.remotePath)?.repoFullName
            if (slug != null) {
                val artRes = viewModel.gitHubRepositoryClient.listWorkflowArtifacts(slug)
                if (artRes is VmResult.Success) {
                    artRes.value.forEach {
                        // Names without a .apk suffix get one added, and the timestamp is the
                        // current time in seconds.
                        artifacts.add(ApkArtifact(if (it.name.endsWith(".apk", true)) it.name else "${it.name}.apk", it.archiveDownloadUrl, it.sizeBytes, System.currentTimeMillis() / 1000L, true))
                    }
                }
            }
            viewModel.apkArtifacts.value = artifacts
            return
        }
        val apkDirs = listOf("$basePath/app/build/outputs/apk/debug", "$basePath/app/build/outputs/apk/release", "$basePath/build/outputs/apk/debug", "$basePath/build/outputs/apk/release")
        for (dir in apkDirs) {
            // A folder that fails to list is skipped, so a missing build variant adds nothing.
            val listRes = viewModel.remoteFileSystem.list(srvId, dir)
            if (listRes is VmResult.Success) {
                listRes.value.filter { it.name.endsWith(".apk", true) }.forEach { artifacts.add(ApkArtifact(it.name, it.path, it.sizeBytes, it.modifiedEpochSeconds, proj.isRemote())) }
            }
        }
        viewModel.apkArtifacts.value = artifacts
    }
}
