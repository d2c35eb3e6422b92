/*
 * Keeps the most recent transfer event of a download-to-phone flow in lastEvent for the caller to
 * read once collection finishes.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.sftp.fs.TransferEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Kotlin FlowCollector for downloading artifact to phone.
 */
class ProjectDetailDownloadToPhoneCollector(
    val lastEvent: Ref.ObjectRef<TransferEvent>,
    val viewModel: ProjectDetailViewModel,
) : FlowCollector<TransferEvent> {
    override suspend fun emit(value: TransferEvent) {
                            lastEvent.element = value
                            // A failure also publishes its error on the view model right away.
                            if (value is TransferEvent.Failed) viewModel.error.value = value.error
                        }
}
