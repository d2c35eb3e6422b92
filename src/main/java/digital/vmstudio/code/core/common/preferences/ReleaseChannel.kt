/*
 * Release channel choice: the stable channel or the pre-release channel.
 */
package digital.vmstudio.code.core.common.preferences

enum class ReleaseChannel { STABLE, PRE_RELEASE }
