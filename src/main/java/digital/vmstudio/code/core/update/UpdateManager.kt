/*
 * The app's update flow as one observable state: checks GitHub for a newer release, downloads its
 * APK with progress and hands it to the package installer, again on request. The work runs in the
 * application scope, so it goes on when the settings screen closes.
 */
package digital.vmstudio.code.core.update

import digital.vmstudio.code.core.common.dispatcher.ApplicationScope
import digital.vmstudio.code.core.common.result.VmResult
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Singleton
class UpdateManager @Inject constructor(
    private val checker: GitHubUpdateChecker,
    private val downloader: ApkDownloader,
    private val installer: ApkInstaller,
    @ApplicationScope private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    @Volatile
    private var downloadedApk: File? = null

    fun checkForUpdates() {
        scope.launch {
            _state.value = UpdateState.Checking
            _state.value = when (val result = checker.check()) {
                is VmResult.Success -> result.value?.let { UpdateState.Available(it) } ?: UpdateState.UpToDate
                is VmResult.Failure -> UpdateState.Failed(result.error)
            }
        }
    }

    /** Downloads the APK of the available update and then installs it; does nothing in other states. */
    fun downloadUpdate() {
        val info = (_state.value as? UpdateState.Available)?.info ?: return
        _state.value = UpdateState.Downloading(0f)
        scope.launch {
            val result = downloader.download(info.apkDownloadUrl, info.apkAssetName) { progress ->
                _state.value = UpdateState.Downloading(progress)
            }
            when (result) {
                is VmResult.Failure -> _state.value = UpdateState.Failed(result.error)
                is VmResult.Success -> {
                    downloadedApk = result.value
                    _state.value = UpdateState.ReadyToInstall(info)
                    install()
                }
            }
        }
    }

    /** Hands the downloaded APK to the installer again, for example after installs were allowed. */
    fun retryInstall() {
        scope.launch { install() }
    }

    private suspend fun install() {
        val apk = downloadedApk ?: return
        when (val result = installer.install(apk)) {
            is VmResult.Success -> Unit
            is VmResult.Failure -> _state.value = UpdateState.Failed(result.error)
        }
    }
}
