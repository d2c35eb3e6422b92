/*
 * Mention picker categories, each carrying the title text shown for it.
 */
package digital.vmstudio.code.feature.ai

enum class MentionCategory(val title: String) {
    ALL("All"),
    PROJECTS("Projects"),
    GITHUB("GitHub"),
    SWARM("Swarm"),
    TOOLS("Tools")
}
