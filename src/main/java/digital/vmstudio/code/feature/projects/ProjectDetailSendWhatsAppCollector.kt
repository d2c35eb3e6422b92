/*
 * Keeps the latest transfer event of a WhatsApp send flow in lastEvent, so the caller can see how
 * the transfer ended.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.sftp.fs.TransferEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Kotlin FlowCollector for sending via WhatsApp.
 */
class ProjectDetailSendWhatsAppCollector(
    val lastEvent: Ref.ObjectRef<TransferEvent>,
    val viewModel: ProjectDetailViewModel,
) : FlowCollector<TransferEvent> {
    override suspend fun emit(value: TransferEvent) {
                            lastEvent.element = value
                            // Failures also put their error on the view model.
                            if (value is TransferEvent.Failed) viewModel.error.value = value.error
                        }
}
