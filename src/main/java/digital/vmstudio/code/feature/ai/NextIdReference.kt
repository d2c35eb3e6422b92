/*
 * Exposes the view model's nextId as a callable function object.
 */
package digital.vmstudio.code.feature.ai

internal open class NextIdReference(private val receiver: AgentChatViewModel) {
    open operator fun invoke(): String = with(receiver) { nextId() }
}
