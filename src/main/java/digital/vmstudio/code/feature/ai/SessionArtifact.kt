/*
 * A file path paired with a flag, false by default, marking it reverted.
 */
package digital.vmstudio.code.feature.ai

internal data class SessionArtifact(
    val filePath: String,
    val isReverted: Boolean = false,
)
