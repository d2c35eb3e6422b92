/*
 * Gives each tool name a policy: the six listed tools need approval, and any other name is
 * allowed.
 */
package digital.vmstudio.code.core.ai.policy

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultPolicyManager @Inject constructor() : PolicyManager {
    /**
     * Keys must stay lowercase, because getPolicy lowercases the name before looking it up.
     */
    private val policyRegistry =
        mapOf(
            "edit_file" to ActionPolicy.REQUIRE_APPROVAL,
            "write_file" to ActionPolicy.REQUIRE_APPROVAL,
            "run_command" to ActionPolicy.REQUIRE_APPROVAL,
            "bash" to ActionPolicy.REQUIRE_APPROVAL,
            "multiedit" to ActionPolicy.REQUIRE_APPROVAL,
            "notebookedit" to ActionPolicy.REQUIRE_APPROVAL,
        )

    /**
     * "Bash" matches "bash"; names not in the map fall back to ALWAYS_ALLOW.
     */
    override fun getPolicy(toolName: String): ActionPolicy =
        policyRegistry[toolName.lowercase()] ?: ActionPolicy.ALWAYS_ALLOW
}
