/*
 * Marks a diff line as context, an addition or a removal.
 */
package digital.vmstudio.code.feature.diff

enum class DiffLineType { CONTEXT, ADDED, REMOVED }
