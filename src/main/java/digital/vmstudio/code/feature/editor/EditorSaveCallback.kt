/*
 * Lets the view model's save action be passed wherever a no-argument function is expected.
 */
package digital.vmstudio.code.feature.editor

internal class EditorSaveCallback(
    private val viewModel: EditorViewModel,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.save()
    }
}
