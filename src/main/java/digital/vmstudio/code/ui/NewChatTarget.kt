package digital.vmstudio.code.ui

/** Where `NewChatViewModel` resolved to. */
sealed interface NewChatTarget {
    /** Still resolving which target applies. */
    data object Loading : NewChatTarget

    /** No server target — start a general chat directly. */
    data object General : NewChatTarget

    /** A server target; `path` is optional. */
    data class Server(val serverId: String, val path: String?) : NewChatTarget
}
