/*
 * Wraps ProjectCreateViewModel.cancelGitHubSignIn as a no-argument () -> Unit callback bound to
 * one view model, and invoking it calls that method.
 */
package digital.vmstudio.code.feature.projects

import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelGitHubSignInFunction(receiver: ProjectCreateViewModel) : FunctionReferenceImpl(
    0, receiver, ProjectCreateViewModel::class.java, "cancelGitHubSignIn", "cancelGitHubSignIn()V", 0
), () -> Any? {
    override fun invoke() {
        (boundReceiver as ProjectCreateViewModel).cancelGitHubSignIn()
    }
}
