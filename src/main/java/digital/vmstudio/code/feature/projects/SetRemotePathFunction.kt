/*
 * Wraps ProjectCreateViewModel.setRemotePath as a one-argument (String) -> Unit callback bound to
 * one view model, and invoke passes the string through unchanged.
 */
package digital.vmstudio.code.feature.projects

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetRemotePathFunction(receiver: ProjectCreateViewModel) : FunctionReferenceImpl(
    1, receiver, ProjectCreateViewModel::class.java, "setRemotePath", "setRemotePath(Ljava/lang/String;)V", 0
), (String) -> Any? {
    override fun invoke(value: String) {
        (boundReceiver as ProjectCreateViewModel).setRemotePath(value)
    }
}
