/*
 * Hands each edited text field value, with its text and selection, straight to the view model as
 * one callable object.
 */
package digital.vmstudio.code.feature.editor

import androidx.compose.ui.text.input.TextFieldValue

internal class EditorTextChangeCallback(
    private val viewModel: EditorViewModel,
) : ((TextFieldValue) -> Unit) {
    override fun invoke(value: TextFieldValue) {
        viewModel.onTextFieldValueChange(value)
    }
}
