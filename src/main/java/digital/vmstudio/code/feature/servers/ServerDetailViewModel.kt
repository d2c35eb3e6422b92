/*
 * Backs the server detail screen for one saved server (route argument "serverId"): follows the
 * server's record, connection state, pending host key and auto-connect choice; connects,
 * disconnects and answers the host-key prompt; and, once connected, reads the server's telemetry
 * (uptime, RAM and disk use) and its Docker containers, restarts a container or shows its log.
 */
package digital.vmstudio.code.feature.servers

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.ssh.command.CommandLimits
import digital.vmstudio.code.core.ssh.command.CommandResult
import digital.vmstudio.code.core.ssh.command.shellQuotePath
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.connection.SshConnectionState
import digital.vmstudio.code.core.ssh.repository.ServerRepository
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ServerDetailViewModel @Inject constructor(
    private val connectionManager: SshConnectionManager,
    serverRepository: ServerRepository,
    private val preferencesRepository: UserPreferencesRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Reading the argument with checkNotNull means the view model cannot be created without a
     * "serverId"; a missing argument throws IllegalStateException here rather than later.
     */
    private val serverId: String = checkNotNull(savedStateHandle["serverId"])
    private val _uiState = MutableStateFlow(ServerDetailUiState())
    val uiState: StateFlow<ServerDetailUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each new server list replaces the record in the state; server becomes null when no
            // saved server has this id, for example after it is deleted.
            serverRepository.getServers().collect { list -> _uiState.update { it.copy(server = list.firstOrNull { s -> s.id == serverId }) } }
        }
        viewModelScope.launch {
            // Only this server's entry from the map of pending host keys is kept, so the state's
            // pendingHostKey is null unless this server is waiting on a trust decision.
            connectionManager.pendingHostKeys.collect { keys -> _uiState.update { it.copy(pendingHostKey = keys[serverId]) } }
        }
        viewModelScope.launch {
            // The switch is on only while the stored auto-connect id equals this server's id, so
            // choosing another server elsewhere turns it off here.
            preferencesRepository.preferences.collect { prefs -> _uiState.update { it.copy(isAutoConnect = prefs.autoConnectServerId == serverId) } }
        }
        viewModelScope.launch {
            // Each state change is mirrored into the UI state; the remote commands run only when
            // this flow reaches Connected, and everything read from the server is dropped when it
            // leaves Connected.
            connectionManager.connectionState(serverId).collect { connection ->
                val wasConnected = _uiState.value.isConnected
                _uiState.update { it.copy(connectionState = connection) }
                // Requiring that the previous state was not connected means a repeated Connected
                // emission does not rerun the telemetry and container commands.
                if (connection is SshConnectionState.Connected && !wasConnected) {
                    refreshTelemetry()
                    refreshContainers()
                }
                if (connection !is SshConnectionState.Connected) {
                    // Telemetry, containers and the Docker flag are cleared on every state other
                    // than Connected, so stale figures never sit beside a dropped connection.
                    _uiState.update { it.copy(telemetry = null, containers = emptyList(), hasDocker = false) }
                }
            }
        }
    }

    /**
     * isBusy is set and the old error is cleared before the coroutine starts, so the screen reacts
     * at once.
     */
    fun connect() {
        _uiState.update { it.copy(isBusy = true, error = null) }
        viewModelScope.launch {
            val result = connectionManager.session(serverId)
            // An unknown host key is answered through the prompt rather than shown as an error.
            val waitingForTrust = connectionManager.pendingHostKeys.value.containsKey(serverId)
            // A failure is shown as the error unless a host key is pending; a success leaves error
            // null.
            _uiState.update { it.copy(isBusy = false, error = (result as? VmResult.Failure)?.error?.takeUnless { waitingForTrust }) }
        }
    }

    fun disconnect() {
        viewModelScope.launch { connectionManager.disconnect(serverId) }
    }

    /**
     * Unlike connect, any failure from trusting the key is shown as the error, with no host-key
     * exception.
     */
    fun trustHostKey() {
        _uiState.update { it.copy(isBusy = true, error = null) }
        viewModelScope.launch {
            val result = connectionManager.trustPendingHostKey(serverId)
            _uiState.update { it.copy(isBusy = false, error = (result as? VmResult.Failure)?.error) }
        }
    }

    fun rejectHostKey() {
        connectionManager.rejectPendingHostKey(serverId)
    }

    fun setAutoConnect(enabled: Boolean) {
        // Turning the switch off stores null, so no server is left set to auto-connect.
        viewModelScope.launch { preferencesRepository.setAutoConnectServerId(if (enabled) serverId else null) }
    }

    fun refreshTelemetry() {
        _uiState.update { it.copy(isLoadingTelemetry = true) }
        viewModelScope.launch {
            val result = exec(TELEMETRY_COMMAND)
            // Telemetry is parsed from stdout when exec succeeds and is set to null when the
            // command could not be run.
            _uiState.update { it.copy(isLoadingTelemetry = false, telemetry = (result as? VmResult.Success)?.value?.stdout?.let(::parseTelemetry)) }
        }
    }

    fun refreshContainers() {
        viewModelScope.launch {
            // The && stops before docker ps when docker is not on the PATH, so the exit status
            // reports whether Docker is available; each container is one tab-separated line of
            // name, image, status and state.
            val result = exec("command -v docker >/dev/null && docker ps -a --format '{{.Names}}\t{{.Image}}\t{{.Status}}\t{{.State}}'")
            // A non-zero exit turns output into null, and that null becomes both hasDocker = false
            // and an empty list.
            val output = (result as? VmResult.Success)?.value?.takeIf { it.isSuccess }
            val containers = output?.stdout?.lines()?.mapNotNull { line ->
                line.split('\t').takeIf { it.size >= 4 }?.let { DockerContainerInfo(it[0], it[1], it[2], it[3] == "running") }
            }.orEmpty()
            _uiState.update { it.copy(hasDocker = output != null, containers = containers) }
        }
    }

    fun restartContainer(name: String) {
        viewModelScope.launch {
            // The name is shell-quoted, and 2>&1 merges stderr into stdout so Docker's error text
            // can be shown.
            val command = "docker restart ${shellQuotePath(name)} 2>&1"
            when (val result = exec(command)) {
                is VmResult.Failure -> _uiState.update { it.copy(error = result.error) }
                is VmResult.Success -> if (result.value.isSuccess) refreshContainers() else {
                    val output = result.value.stdout.trim()
                    _uiState.update { it.copy(error = VmError.Command("Container restart failed", output, IllegalStateException(output), command)) }
                }
            }
        }
    }

    fun showContainerLogs(name: String) {
        viewModelScope.launch {
            // This asks for the last 200 log lines; stderr is merged in, so the text includes what
            // Docker writes there.
            val result = exec("docker logs --tail 200 ${shellQuotePath(name)} 2>&1")
            val text = when (result) {
                is VmResult.Success -> result.value.stdout
                is VmResult.Failure -> result.error.summary
            }
            // Pairing the name with the text lets the log view show which container it belongs to;
            // a failure shows the error summary in place of the log.
            _uiState.update { it.copy(containerLogs = name to text) }
        }
    }

    fun dismissContainerLogs() {
        _uiState.update { it.copy(containerLogs = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Each command asks the connection manager for this server's session first, so a session
     * failure is returned as it is, without running anything.
     */
    private suspend fun exec(command: String): VmResult<CommandResult> =
        when (val opened = connectionManager.session(serverId)) {
            is VmResult.Failure -> opened
            is VmResult.Success -> try {
                VmResult.Success(opened.value.exec(command, CommandLimits.QUICK))
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that clearing the view model still stops the
                // coroutine rather than being reported as a failed command.
                throw cancellation
            } catch (exception: Exception) {
                // Any other exception becomes a command error that keeps the exception message and
                // the command text.
                VmResult.Failure(VmError.Command("Command failed to run", exception.message, exception, command))
            }
        }

    private companion object {
        /** Uptime, then "total used" bytes of RAM, then of the root file system, one per line. */
        const val TELEMETRY_COMMAND =
            "uptime -p; free -b | awk '/^Mem:/{print \$2, \$3}'; df -B1 / | awk 'NR==2{print \$2, \$3}'"

        /**
         * For output "up 3 days, 4 hours", "8589934592 4294967296" and "107374182400 53687091200",
         * the uptime is "3 days, 4 hours", RAM is "4.0 GB / 8.0 GB" at 50 and disk is "50.0 GB /
         * 100.0 GB" at 50.
         */
        fun parseTelemetry(output: String): VpsTelemetry {
            val lines = output.lines()
            fun usage(line: String?): Pair<String, Int> {
                // A missing line, or one without exactly two numbers, yields an empty label and 0
                // percent rather than an exception.
                val (total, used) = line?.trim()?.split(' ')?.mapNotNull { it.toLongOrNull() }?.takeIf { it.size == 2 } ?: return "" to 0
                // Integer division truncates the percentage, and a zero total gives 0 so that
                // nothing divides by zero.
                return "${gigabytes(used)} / ${gigabytes(total)}" to if (total > 0) (used * 100 / total).toInt() else 0
            }
            val (ram, ramPercent) = usage(lines.getOrNull(1))
            val (disk, diskPercent) = usage(lines.getOrNull(2))
            // The "up " prefix that uptime -p prints is removed; empty output gives an empty
            // uptime.
            return VpsTelemetry(lines.firstOrNull().orEmpty().removePrefix("up ").trim(), ram, ramPercent, disk, diskPercent)
        }

        /**
         * The divisor is 1024³ bytes and the value is printed with one decimal, so 1610612736
         * bytes shows as "1.5 GB".
         */
        fun gigabytes(bytes: Long) = "%.1f GB".format(bytes / 1_073_741_824.0)
    }
}
