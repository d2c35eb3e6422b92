package digital.vmstudio.code.core.ai.background

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences store backing the agent run watcher's persisted state. */
private val Context.agentRunStore: DataStore<Preferences> by preferencesDataStore(name = "agent_run_watcher")
