/*
 * What the main activity shows: nothing until the preferences and connectivity are known, then
 * the app with its theme and fonts.
 */
package digital.vmstudio.code

import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.ui.theme.ThemeMode

sealed interface MainUiState {
    data object Loading : MainUiState

    data class Ready(val preferences: UserPreferences, val online: Boolean) : MainUiState {
        val isOnline: Boolean get() = online

        val themeMode: ThemeMode get() = ThemeMode.valueOf(preferences.themePreference.name)
    }
}
