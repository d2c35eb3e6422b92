/*
 * Contract for finding the action policy of a tool by its name.
 */
package digital.vmstudio.code.core.ai.policy

interface PolicyManager {
    fun getPolicy(toolName: String): ActionPolicy
}
