/*
 * Lets the view model's redo action be passed wherever a no-argument function is expected.
 */
package digital.vmstudio.code.feature.editor

internal class EditorRedoCallback(
    private val viewModel: EditorViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.redo()
    }
}
