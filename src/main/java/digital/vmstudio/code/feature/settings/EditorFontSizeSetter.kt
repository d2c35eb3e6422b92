/*
 * Wraps SettingsViewModel.setEditorFontSize as a (Float) -> Unit function that passes each size
 * straight through.
 */
package digital.vmstudio.code.feature.settings

private class EditorFontSizeSetter(private val receiver: SettingsViewModel) : (Float) -> Unit {
    override fun invoke(fontSize: Float) = receiver.setEditorFontSize(fontSize)
}
