/*
 * Six workspace filter tabs; ALL is declared first, so its ordinal is 0.
 */
package digital.vmstudio.code.feature.projects

enum class WorkspaceFilterTab { ALL, VM_HUB, GITHUB, LOCAL, GDRIVE, VPS }
