/*
 * Exposes the most recent activity entries as a lifecycle-aware state stream, and lets the screen
 * delete them all.
 */
package digital.vmstudio.code.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.database.entity.ActivityEntity
import digital.vmstudio.code.core.database.repository.ActivityRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ActivityViewModel @Inject constructor(
    private val activityRepository: ActivityRepository
) : ViewModel() {

    /**
     * Capped at 200 entries; collection starts with the first subscriber and stops 5000 ms after
     * the last leaves, so a brief gap such as rotation does not restart it.
     */
    val activities: StateFlow<List<ActivityEntity>> = activityRepository
        .observeRecent(200)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Fire-and-forget: the deletion runs in viewModelScope and is cancelled if the ViewModel is
     * cleared first.
     */
    fun clearAll() {
        viewModelScope.launch { activityRepository.clearAll() }
    }
}
