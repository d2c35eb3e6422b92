/*
 * The theme the user picks: follow the system, or always light, or always dark.
 */
package digital.vmstudio.code.core.ui.theme

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
