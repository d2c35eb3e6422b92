package digital.vmstudio.code.core.common

import digital.vmstudio.code.core.common.preferences.UserPreferences
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun writtenPreferencesReadBackFromNewInstance() = runBlocking {
        val writer = UserPreferencesRepository(context)
        assertEquals(UserPreferences(), writer.preferences.first())
        writer.setAiBaseUrl("http://127.0.0.1:8080")
        writer.setAiModels(ids = listOf("b", "a"), freeIds = setOf("a"))
        writer.setUserProfile(email = "dev@example.com", name = "Dev", avatarUrl = null, githubTokenRef = "cred-1")
        writer.rememberChatWorkspace("server-1", "/srv/app")
        writer.setChatColor("chat-1", "#FF0000")
        writer.togglePinnedWorkspaceRoute("servers")

        val read = UserPreferencesRepository(context).getPreferences().first()
        assertEquals("http://127.0.0.1:8080", read.aiBaseUrl)
        assertEquals(listOf("b", "a"), read.aiAvailableModelIds)
        assertEquals(setOf("a"), read.aiFreeModelIds)
        assertTrue(read.aiModelsSyncedAtMillis > 0)
        assertEquals("cred-1", read.githubTokenCredentialId)
        assertEquals("server-1", read.lastChatServerId)
        assertEquals(mapOf("server-1" to "/srv/app"), read.lastFolders)
        assertFalse(read.lastChatGeneral)
        assertEquals(mapOf("chat-1" to "#FF0000"), read.chatColors)
        assertEquals(setOf("servers"), read.pinnedWorkspaceRoutes)
    }

    @Test
    fun nullValuesClearAndToggleUnpins() = runBlocking {
        val repository = UserPreferencesRepository(context)
        repository.setUserProfile(email = "a@b.c", name = "A", avatarUrl = null, githubTokenRef = "cred-1")
        repository.setUserProfile(email = "Guest User", name = "Guest", avatarUrl = null)
        repository.setChatColor("chat-1", "#FF0000")
        repository.setChatColor("chat-1", null)
        repository.setGithubConnection("cred-2", "octo")
        repository.setGithubConnection(null, null)
        repository.togglePinnedWorkspaceRoute("servers")
        repository.togglePinnedWorkspaceRoute("servers")

        val read = repository.preferences.first()
        assertEquals("Guest User", read.userEmail)
        assertNull(read.githubTokenCredentialId)
        assertNull(read.githubUsername)
        assertTrue(read.chatColors.isEmpty())
        assertTrue(read.pinnedWorkspaceRoutes.isEmpty())
    }
}
