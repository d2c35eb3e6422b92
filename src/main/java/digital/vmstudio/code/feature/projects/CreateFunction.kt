/*
 * Wraps ProjectCreateViewModel.create as a no-argument () -> Unit callback bound to one view
 * model, and invoking it calls create.
 */
package digital.vmstudio.code.feature.projects

import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateFunction(receiver: ProjectCreateViewModel) : FunctionReferenceImpl(
    0, receiver, ProjectCreateViewModel::class.java, "create", "create()V", 0
), () -> Any? {
    override fun invoke() {
        (boundReceiver as ProjectCreateViewModel).create()
    }
}
