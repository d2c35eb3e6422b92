package digital.vmstudio.code.core.ai.background

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.result.VmResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** Preferences store backing the agent run watcher's persisted state. */
private val Context.agentRunStore: DataStore<Preferences> by preferencesDataStore(name = "agent_run_watcher")

/**
 * Polls the servers' agent runs and tells what changed since the last poll: runs that finished or
 * became blocked since then, and runs still going. Runs seen running are remembered in the
 * watcher's store, so a run that ends while the app is closed is still announced once.
 */
@Singleton
class AgentRunWatcher @Inject constructor(
    @ApplicationContext private val context: Context,
    private val runner: BackgroundAgentRunner,
) {
    suspend fun poll(serverIds: List<String>): WatchResult {
        val stored = context.agentRunStore.data.first()
        val known = stored[RUNNING_KEY].orEmpty()
        val knownBlocked = stored[BLOCKED_KEY].orEmpty()
        val runs = mutableListOf<Pair<String, BackgroundRun>>()
        for (serverId in serverIds) {
            when (val listed = runner.listRuns(serverId)) {
                is VmResult.Failure -> return WatchResult(emptyList(), emptyList(), emptyList(), unreachable = true)
                is VmResult.Success -> listed.value.forEach { runs += serverId to it }
            }
        }
        fun key(serverId: String, run: BackgroundRun) = "$serverId/${run.id ?: run.name}"
        val running = runs.filter { (_, run) -> run.status == "running" }
        val blocked = runs.filter { (_, run) -> run.status == "blocked" || run.status == "waiting" }
        val finished = runs.filter { (serverId, run) -> run.status in DONE && key(serverId, run) in known }
        context.agentRunStore.edit {
            it[RUNNING_KEY] = (running + blocked).map { (serverId, run) -> key(serverId, run) }.toSet()
            it[BLOCKED_KEY] = blocked.map { (serverId, run) -> key(serverId, run) }.toSet()
        }
        return WatchResult(
            newlyFinished = finished.map { it.second },
            newlyBlocked = blocked.filter { (serverId, run) -> key(serverId, run) !in knownBlocked }.map { it.second },
            stillRunning = running.map { it.second },
        )
    }

    private companion object {
        val RUNNING_KEY = stringSetPreferencesKey("running_runs")
        val BLOCKED_KEY = stringSetPreferencesKey("blocked_runs")
        val DONE = setOf("finished", "failed", "done", "completed")
    }
}
