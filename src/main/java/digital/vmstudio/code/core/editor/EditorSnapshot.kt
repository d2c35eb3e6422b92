/*
 * The editor's document at one moment: the text being edited and the text last loaded from or
 * saved to the file. It is dirty while the two differ, so undoing back to the saved text makes it
 * clean again.
 */
package digital.vmstudio.code.core.editor

data class EditorSnapshot(
    val text: String,
    val savedText: String,
) {
    val isDirty: Boolean get() = text != savedText
}
