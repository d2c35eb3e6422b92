/*
 * Exposes the view model's nextId as a function returning String.
 */
package digital.vmstudio.code.feature.ai

internal class StopNextId(private val receiver: AgentChatViewModel) : () -> String {
    override fun invoke(): String = receiver.nextId()
}
