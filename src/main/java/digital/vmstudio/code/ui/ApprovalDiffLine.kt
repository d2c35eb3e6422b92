/*
 * One diff line with its prefix, its text and added or removed flags, both false by default.
 */
package digital.vmstudio.code.ui

internal data class ApprovalDiffLine(
    val prefix: String,
    val text: String,
    val isAdded: Boolean = false,
    val isRemoved: Boolean = false
)
