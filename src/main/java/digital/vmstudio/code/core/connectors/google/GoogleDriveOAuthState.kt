/*
 * The latest step of the Google Workspace (Drive) sign-in, as the redirect handler reports it.
 */
package digital.vmstudio.code.core.connectors.google

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class GoogleDriveOAuthState @Inject constructor() {
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status

    fun updateStatus(message: String) {
        _status.value = message
    }
}
