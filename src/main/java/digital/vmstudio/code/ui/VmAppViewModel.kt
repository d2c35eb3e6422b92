/*
 * Exposes user preferences as a StateFlow and forwards onboarding and pin changes to the
 * repository, launching each write in viewModelScope so callers need not suspend. It also finds
 * a project of this phone by name, for a hub task's chat.
 */
package digital.vmstudio.code.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.project.Project
import digital.vmstudio.code.core.project.ProjectRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class VmAppViewModel @Inject constructor(
    private val preferencesRepository: UserPreferencesRepository,
    private val projects: ProjectRepository,
) : ViewModel() {
    /**
     * Holds default UserPreferences until the repository emits, so early readers see defaults
     * rather than stored values.
     */
    val preferences: StateFlow<UserPreferences> = preferencesRepository.preferences.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = UserPreferences(),
    )

    /**
     * The write may be cancelled if the ViewModel is cleared before it finishes.
     */
    fun completeOnboarding() {
        viewModelScope.launch {
            preferencesRepository.setCompletedOnboarding(true)
        }
    }

    fun toggleWorkspacePin(route: String) {
        viewModelScope.launch {
            preferencesRepository.togglePinnedWorkspaceRoute(route)
        }
    }

    suspend fun projectNamed(name: String): Project? = projects.observeAll().first().firstOrNull { it.name == name }
}
