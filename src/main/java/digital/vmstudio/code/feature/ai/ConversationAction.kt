/*
 * Lists the actions that can be applied to a conversation.
 */
package digital.vmstudio.code.feature.ai

enum class ConversationAction {
    RENAME,
    DELETE,
    CHANGE_COLOR,
}
