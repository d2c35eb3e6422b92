/*
 * State of a message: STREAMING while the reply arrives, COMPLETE when done, INTERRUPTED when
 * the app stopped mid-reply.
 */
package digital.vmstudio.code.core.database.entity

enum class MessageStatus { STREAMING, COMPLETE, INTERRUPTED }
