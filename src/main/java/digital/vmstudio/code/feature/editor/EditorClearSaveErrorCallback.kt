/*
 * Lets clearing the view model's save error be passed as a no-argument function.
 */
package digital.vmstudio.code.feature.editor

internal class EditorClearSaveErrorCallback(
    private val viewModel: EditorViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.clearSaveError()
    }
}
