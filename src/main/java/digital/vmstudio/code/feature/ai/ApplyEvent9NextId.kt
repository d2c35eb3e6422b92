/*
 * Function object that returns the view model's next id on each call.
 */
package digital.vmstudio.code.feature.ai

private class ApplyEvent9NextId(private val viewModel: AgentChatViewModel) : () -> String {
    override operator fun invoke(): String = viewModel.nextId()
}
