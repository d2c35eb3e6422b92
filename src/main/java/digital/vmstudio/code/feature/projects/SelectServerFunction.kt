/*
 * Wraps ProjectCreateViewModel.selectServer as a one-argument (String) -> Unit callback bound to
 * one view model, and invoke passes the string through unchanged.
 */
package digital.vmstudio.code.feature.projects

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectServerFunction(receiver: ProjectCreateViewModel) : FunctionReferenceImpl(
    1, receiver, ProjectCreateViewModel::class.java, "selectServer", "selectServer(Ljava/lang/String;)V", 0
), (String) -> Any? {
    override fun invoke(value: String) {
        (boundReceiver as ProjectCreateViewModel).selectServer(value)
    }
}
