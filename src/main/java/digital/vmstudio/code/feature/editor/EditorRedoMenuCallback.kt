/*
 * Menu entry callable that forwards each invocation to the view model's redo.
 */
package digital.vmstudio.code.feature.editor

internal class EditorRedoMenuCallback(private val viewModel: EditorViewModel) : (() -> Unit) {
    override fun invoke() {
        viewModel.redo()
    }
}
