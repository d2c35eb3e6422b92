/*
 * Enumerates the possible results of a command record, each paired with a display label.
 */
package digital.vmstudio.code.feature.ai

/** Outcome classification for a command record. */
enum class CommandOutcome(val label: String) {
    PASSED("Passed"),
    FAILED("Failed"),
    RUNNING("Running"),
    SKIPPED("Skipped"),
    BLOCKED("Blocked"),
    UNKNOWN("No result recorded"),
}
