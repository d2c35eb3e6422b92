/*
 * Who wrote a message: the user, the assistant, the system prompt or a tool result.
 */
package digital.vmstudio.code.core.database.entity

enum class MessageRole { USER, ASSISTANT, SYSTEM, TOOL }
