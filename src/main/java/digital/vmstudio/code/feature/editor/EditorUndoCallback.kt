/*
 * Lets the view model's undo action be passed wherever a no-argument function is expected.
 */
package digital.vmstudio.code.feature.editor

internal class EditorUndoCallback(
    private val viewModel: EditorViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.undo()
    }
}
