/*
 * Where the app's update flow stands, from idle through checking, an available release and its
 * download, to the APK ready to install, or the error that stopped it.
 */
package digital.vmstudio.code.core.update

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.update.model.UpdateInfo

sealed interface UpdateState {
    data object Idle : UpdateState

    data object Checking : UpdateState

    data object UpToDate : UpdateState

    data class Available(val info: UpdateInfo) : UpdateState

    /** [progress] runs from 0 to 1. */
    data class Downloading(val progress: Float) : UpdateState

    data class ReadyToInstall(val info: UpdateInfo) : UpdateState

    data class Failed(val error: VmError) : UpdateState
}
