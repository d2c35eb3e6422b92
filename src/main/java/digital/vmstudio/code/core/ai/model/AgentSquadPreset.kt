/*
 * Defines the fixed set of agent personas, each pairing a stable id with a display title, a short
 * description and the role text used as its prompt instruction. The id strings differ from the
 * constant names (SECURITY_AUDITOR has id "auditor"), so matching a stored id must compare against
 * id, not name.
 */
package digital.vmstudio.code.core.ai.model

enum class AgentSquadPreset(
    val id: String,
    val title: String,
    val description: String,
    val promptInstruction: String,
) {
    /**
     * Empty instruction, so choosing this preset adds no role text; it is also AgentRunConfig's
     * default squad.
     */
    FULL_STACK(
        id = "full_stack",
        title = "Full-Stack Dev",
        description = "Balanced coding, debugging, and terminal operations",
        promptInstruction = "",
    ),
    ARCHITECT(
        id = "architect",
        title = "Architect",
        description = "High-level design, specifications, and planning",
        promptInstruction = "Role: Principal Software Architect. Focus on architecture, clean modular design, contracts, and scalability before proposing code modifications.",
    ),
    SECURITY_AUDITOR(
        id = "auditor",
        title = "Auditor",
        description = "Security review, vulnerability scanning, and hardening",
        promptInstruction = "Role: Senior Security Auditor. Actively audit all targeted files for security vulnerabilities (injection, leaking secrets, unsafe operations) and propose hardened solutions.",
    ),
    TEST_ENGINEER(
        id = "tester",
        title = "Test QA",
        description = "TDD, unit testing, and test coverage automation",
        promptInstruction = "Role: Lead QA Engineer. Prioritize test coverage: verify all edge cases and generate unit/integration tests for every function modified.",
    ),
}
