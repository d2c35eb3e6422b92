/*
 * Describes one server a chat can target, with host defaulting to empty when not supplied.
 */
package digital.vmstudio.code.feature.ai

data class ChatServerOption(
    val id: String,
    val name: String,
    val target: String,
    val host: String = "",
)
