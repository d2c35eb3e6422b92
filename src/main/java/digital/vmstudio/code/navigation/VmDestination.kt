/*
 * The app's destinations and their navigation routes. Arguments travel as route arguments, which
 * the destination's view model reads from its SavedStateHandle under the same names.
 */
package digital.vmstudio.code.navigation

import android.net.Uri

sealed class VmDestination(val route: String) {
    data object Conversations : VmDestination("conversations")
    data object NewChat : VmDestination("chat/new")
    data object Chat : VmDestination("chat?conversationId={conversationId}&serverId={serverId}&path={path}&initialPrompt={initialPrompt}")
    data object Tasks : VmDestination("tasks")
    data object Projects : VmDestination("projects")
    data object ProjectDetail : VmDestination("projects/{projectId}")
    data object ProjectCreate : VmDestination("projects/create?githubUrl={githubUrl}&githubBranch={githubBranch}&mode={mode}")
    data object Servers : VmDestination("servers")
    data object ServerDetail : VmDestination("servers/{serverId}")
    data object ServerEdit : VmDestination("servers/edit?serverId={serverId}")
    data object Terminal : VmDestination("terminal/{serverId}")
    data object Files : VmDestination("files?serverId={serverId}&path={path}")
    data object Editor : VmDestination("editor/{serverId}?path={path}")
    data object DiffReview : VmDestination("diff/{serverId}?filePath={filePath}")
    data object DriveFiles : VmDestination("drive")
    data object Connectors : VmDestination("connectors")
    data object ConnectorDetail : VmDestination("connectors/{connectorId}")
    data object Settings : VmDestination("settings")
    data object AiSettings : VmDestination("settings/ai")
    data object AgentSettings : VmDestination("settings/agent")
    data object AppearanceSettings : VmDestination("settings/appearance")
    data object EditorSettings : VmDestination("settings/editor")
    data object SecuritySettings : VmDestination("settings/security")
    data object AboutSettings : VmDestination("settings/about")
    data object GitHubSettings : VmDestination("settings/github")
    data object ImageStudio : VmDestination("image-studio")

    /** The route with its {name} arguments filled in; absent and null ones are left out. */
    fun with(vararg arguments: Pair<String, String?>): String {
        var filled = route
        for ((name, value) in arguments) {
            if (value != null) filled = filled.replace("{$name}", Uri.encode(value))
        }
        filled = filled.replace(Regex("[&?][A-Za-z]+=\\{[A-Za-z]+\\}"), "")
        // Dropping the first optional argument drops its '?', which the next one then takes.
        return if ('?' in filled) filled else filled.replaceFirst('&', '?')
    }

    companion object {
        /** The destinations a workspace shortcut may pin; built when read, as the objects are set up by then. */
        val pinnable get() = listOf(Conversations, Projects, Servers, DriveFiles, Tasks, Connectors)
    }
}
