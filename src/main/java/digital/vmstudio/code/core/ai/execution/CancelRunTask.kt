package digital.vmstudio.code.core.ai.execution

import digital.vmstudio.code.core.common.result.VmResult
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Cancels the run's task if one has been recorded; yields null otherwise.
internal fun AgentExecutionCoordinator.cancelRunTask(
    taskIdRef: AtomicReference<String?>,
): suspend CoroutineScope.() -> VmResult<Unit>? =
    {
        taskIdRef.get()?.let { taskId: String ->
            tasks.cancel(taskId)
        }
    }
