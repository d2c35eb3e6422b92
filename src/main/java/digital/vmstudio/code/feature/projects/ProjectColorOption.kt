/*
 * Pairs a palette colour's hex string with its display name.
 */
package digital.vmstudio.code.feature.projects

data class ProjectColorOption(
    val hex: String,
    val name: String,
)
