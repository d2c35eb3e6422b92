/*
 * Wraps the view model's nextId as a plain String-producing function.
 */
package digital.vmstudio.code.feature.ai

internal class SteerNowNextId(private val receiver: AgentChatViewModel) : () -> String {
    override fun invoke(): String = receiver.nextId()
}
