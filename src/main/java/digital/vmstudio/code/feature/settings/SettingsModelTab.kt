/*
 * Lists three model tabs in settings: smart, free and all.
 */
package digital.vmstudio.code.feature.settings

internal enum class SettingsModelTab { SMART, FREE, ALL }
