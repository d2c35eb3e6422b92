/*
 * Merges saved servers and user preferences into one chat target, recomputed whenever either
 * emits; it reads Loading until the first pair arrives and keeps collecting five seconds after the
 * last subscriber leaves.
 */
package digital.vmstudio.code.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Resolves where the global `chat/new` entry point should open, preserving the
 * server+cwd the user last chatted on.
 */
@HiltViewModel
class NewChatViewModel @Inject constructor(
    serverRepository: ServerRepository,
    preferences: UserPreferencesRepository,
) : ViewModel() {

    /**
     * The id "local" is kept without checking the server list; with nothing recorded, servers
     * whose lastConnectedAtMillis is zero are skipped, so times 0 and 1200 pick the 1200 one.
     */
    val target: StateFlow<NewChatTarget> = combine(
        serverRepository.getServers(),
        preferences.preferences,
    ) { servers, p ->
        // A recorded server that no longer exists yields no selection (general chat).
        val id = p.lastChatServerId
            ?.takeIf { it == "local" || servers.any { s -> s.id == it } }
            ?: if (p.lastChatServerId == null) {
                // No chat server recorded yet: prefer the auto-connect server,
                // then the most recently used one.
                servers.firstOrNull { it.id == p.autoConnectServerId }?.id
                    ?: servers.filter { it.lastConnectedAtMillis > 0 }
                        .maxByOrNull { it.lastConnectedAtMillis }?.id
            } else {
                null
            }
        // A resolved server still yields General when lastChatGeneral is set, and lastFolders may
        // lack the id, giving a null folder.
        if (id != null && !p.lastChatGeneral) {
            NewChatTarget.Server(id, p.lastFolders[id])
        } else {
            NewChatTarget.General
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), NewChatTarget.Loading)
}
