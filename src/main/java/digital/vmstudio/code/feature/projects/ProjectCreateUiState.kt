/*
 * The new-project form as ProjectCreateViewModel holds it: the targets to choose from, the typed
 * fields, the busy flag and progress text, field errors, and the id of the project once created.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.database.entity.ServerEnvironment

data class ProjectCreateUiState(
    val servers: List<ServerOption> = emptyList(),
    val selectedServerId: String? = null,
    val source: ProjectSource = ProjectSource.EMPTY,
    val name: String = "",
    val remotePath: String = "",
    val githubUrl: String = "",
    val branch: String = "",
    val colorHex: String = "",
    val environment: ServerEnvironment = ServerEnvironment.UNSPECIFIED,
    val runtime: String = "",
    val packageManager: String = "",
    val runSetup: Boolean = false,
    val setupCommand: String = "",
    val isBusy: Boolean = false,
    val statusMessage: String? = null,
    val nameError: String? = null,
    val pathError: String? = null,
    val urlError: String? = null,
    val error: VmError? = null,
    val createdProjectId: String? = null,
)
