/*
 * Holds the saved workspace state for one project; open tabs, terminal sessions and expanded nodes
 * are stored as JSON text that defaults to an empty array.
 */
package digital.vmstudio.code.core.database.entity

data class WorkspaceEntity(
    val id: String,
    val projectId: String,
    /** JSON-encoded list of open tabs. */
    val openTabsJson: String = "[]",
    val activeTabPath: String? = null,
    /** JSON-encoded list of terminal sessions. */
    val terminalSessionsJson: String = "[]",
    /** JSON-encoded list of expanded nodes. */
    val expandedNodesJson: String = "[]",
    val lastOpenedAtMillis: Long,
)
