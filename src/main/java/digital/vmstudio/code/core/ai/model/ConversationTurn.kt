package digital.vmstudio.code.core.ai.model

/** One prior turn of a conversation. */
data class ConversationTurn(val fromUser: Boolean, val text: String)
