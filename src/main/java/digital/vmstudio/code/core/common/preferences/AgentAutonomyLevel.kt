/*
 * Autonomy levels ordered from most cautious to least restricted.
 */
package digital.vmstudio.code.core.common.preferences

enum class AgentAutonomyLevel {
    ASK_EVERY_TIME,
    SAFE_AUTO,
    DEVELOPER,
    FULL_AGENT,
    ;

    /**
     * Compares declaration order, so reordering entries changes results; DEVELOPER allows
     * SAFE_AUTO but not FULL_AGENT.
     */
    fun allows(other: AgentAutonomyLevel): Boolean = ordinal >= other.ordinal
}
