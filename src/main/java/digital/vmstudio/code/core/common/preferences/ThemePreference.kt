/*
 * Theme choice: follow the system setting, or force light or dark.
 */
package digital.vmstudio.code.core.common.preferences

enum class ThemePreference { SYSTEM, LIGHT, DARK }
