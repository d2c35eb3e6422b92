/*
 * Menu entry callable that forwards each invocation to the view model's undo.
 */
package digital.vmstudio.code.feature.editor

internal class EditorUndoMenuCallback(private val viewModel: EditorViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.undo()
    }
}
