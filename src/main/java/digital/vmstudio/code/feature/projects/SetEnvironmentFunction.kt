/*
 * Wraps ProjectCreateViewModel.setEnvironment as a (ServerEnvironment) -> Unit callback bound to
 * one view model instance. The reference metadata names setEnvironment with its JVM signature, and
 * invoke forwards the value.
 */
package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.database.entity.ServerEnvironment

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetEnvironmentFunction(receiver: ProjectCreateViewModel) : FunctionReferenceImpl(
    1, receiver, ProjectCreateViewModel::class.java, "setEnvironment", "setEnvironment(Ldigital/vmstudio/code/core/database/entity/ServerEnvironment;)V", 0
), (ServerEnvironment) -> Any? {
    override fun invoke(environment: ServerEnvironment) {
        (boundReceiver as ProjectCreateViewModel).setEnvironment(environment)
    }
}
