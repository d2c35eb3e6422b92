/*
 * Lists the three outcomes a policy lookup can give for a tool.
 */
package digital.vmstudio.code.core.ai.policy

enum class ActionPolicy {
    ALWAYS_ALLOW,
    REQUIRE_APPROVAL,
    NEVER_ALLOW,
}
