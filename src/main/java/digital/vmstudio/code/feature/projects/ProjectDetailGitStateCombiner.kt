/*
 * Wraps the git syncing flag, status, loading flag and error into one GitCombinedState, in that
 * argument order, with no checks.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.git.GitStatus

internal class ProjectDetailGitStateCombiner {
    operator fun invoke(
        syncing: Boolean,
        status: GitStatus?,
        loading: Boolean,
        err: VmError?
    ): GitCombinedState = GitCombinedState(syncing, status, loading, err)
}
