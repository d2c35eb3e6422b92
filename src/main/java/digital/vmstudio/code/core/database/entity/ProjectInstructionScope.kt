/*
 * How widely a project instruction applies, from every project down to one directory.
 */
package digital.vmstudio.code.core.database.entity

enum class ProjectInstructionScope { GLOBAL, WORKSPACE, PROJECT, DIRECTORY }
