/*
 * Appends staged attachment details to the prompt, then starts a server-side run with the selected
 * model, the permission mode, the transcript as conversation turns and the context character
 * limit. On success it calls onStarted, posts a diagnostic naming the run, records the connected
 * server and has the run service watch it. On failure it puts the error in the UI state. Every
 * path that returns normally clears isStartingBackgroundRun.
 */
package digital.vmstudio.code.feature.ai

import android.net.Uri
import digital.vmstudio.code.background.AgentRunService
import digital.vmstudio.code.core.common.result.VmResult
import kotlinx.coroutines.flow.update

/** Stages any attachments, then starts the prompt as a background run on the server
 *  that keeps going if the user leaves the app. */
internal suspend fun AgentChatViewModel.runSendInBackground(promptText: String, attachments: List<Uri>, server: String, directory: String, state: AgentChatUiState, onStarted: () -> Unit) {
    // The prompt is a local copy, so the attachment sections are added to it without changing
    // promptText.
    var prompt = promptText
    if (attachments.isNotEmpty()) {
        when (val staged = attachmentStager.stage(server, directory, attachments)) {
            is VmResult.Failure -> {
                _uiState.update {
                    it.copy(
                        isStartingBackgroundRun = false,
                        error = staged.error,
                    )
                }
                // A staging failure stops before any run starts. This branch clears isStartingBackgroundRun
                // itself because the final update at the end is skipped.
                return
            }
            is VmResult.Success -> {
                if (staged.value.remotePaths.isNotEmpty()) {
                    // Example: the remote path a.png turns "hi" into "hi", a blank line, "Attached
                    // files on the server:" and "- a.png".
                    prompt += "\n\n" + "Attached files on the server:" + "\n" + staged.value.remotePaths.joinToString("\n") { "- $it" }
                }
                if (staged.value.inlinedTextFiles.isNotEmpty()) {
                    // Each inlined file becomes a "--- name ---" line followed by its content,
                    // with blank lines between files.
                    prompt += "\n\n" + "Attached file contents:" + "\n" + staged.value.inlinedTextFiles.entries.joinToString("\n\n") { (name, content) -> "--- $name ---\n$content" }
                }
            }
        }
    }
    when (val started = serverSideRunner.start(server, directory, prompt, state.selectedModel, state.permissionMode, state.transcript.toConversationTurns(), preferences.contextChars())) {
        is VmResult.Success -> {
            onStarted()
            append(
                TranscriptItem.Diagnostic(
                    id = nextId(),
                    message = "Started in the background as ${started.value}. It keeps running if you leave the app.",
                    false,
                ),
            )
            _uiState.update {
                it.copy(
                    watchServerId = server,
                )
            }
            // The run service watches the server, so the run's end or its need of the user is notified.
            AgentRunService.startExecution(context, listOf(server))
            // Keep polling the run list for a minute so the new run shows up.
            listRunsUntil.set(System.currentTimeMillis() + PENDING_START_MILLIS)
            // Refreshes right away; the deadline set above keeps the list updating for another
            // minute.
            refreshBackgroundRuns()
        }
        is VmResult.Failure -> {
            _uiState.update {
                it.copy(
                    error = started.error,
                )
            }
        }
    }
    // Runs after both success and failure of the start call.
    _uiState.update {
        it.copy(
            isStartingBackgroundRun = false,
        )
    }
}
