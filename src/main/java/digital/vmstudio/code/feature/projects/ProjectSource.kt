/*
 * Seven project source kinds; declaration order fixes each ordinal, WORDPRESS being 0.
 */
package digital.vmstudio.code.feature.projects

enum class ProjectSource { WORDPRESS, GITHUB, LOCAL, GDRIVE, VPS, LINKED, EMPTY }
