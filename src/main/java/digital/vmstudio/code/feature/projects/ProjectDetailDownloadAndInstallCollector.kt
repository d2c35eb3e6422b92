/*
 * Stores each download-and-install transfer event in the shared lastEvent reference, which the
 * caller reads after collection ends.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.sftp.fs.TransferEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Kotlin FlowCollector for downloading and installing.
 */
class ProjectDetailDownloadAndInstallCollector(
    val lastEvent: Ref.ObjectRef<TransferEvent>,
    val viewModel: ProjectDetailViewModel,
) : FlowCollector<TransferEvent> {
    override suspend fun emit(value: TransferEvent) {
                        lastEvent.element = value
                        // Only Failed events reach the view model, by publishing their error; all
                        // others are just kept as the last event.
                        when (value) {
                            is TransferEvent.Completed -> { }
                            is TransferEvent.Failed -> viewModel.error.value = value.error
                            else -> {}
                        }
                    }
}
