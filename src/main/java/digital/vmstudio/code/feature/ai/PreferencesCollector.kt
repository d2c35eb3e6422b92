/*
 * Mirrors three user preference values into the chat UI state whenever preferences change.
 */
package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.preferences.UserPreferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PreferencesCollector(private val viewModel: AgentChatViewModel) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        viewModel._uiState.update {
            // Only these three fields are copied, and every other state field keeps its current
            // value.
            it.copy(
                agentToolsEnabled = value.aiToolsEnabled,
                projectVerificationCommands = value.projectVerificationCommands,
                chatBubbleColorHex = value.chatBubbleColorHex,
            )
        }
    }
}
