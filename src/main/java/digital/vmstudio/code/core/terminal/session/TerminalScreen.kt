/*
 * An immutable picture of a terminal: one Line per row (its characters and one style per column,
 * see TerminalStyle), the cursor position and whether the cursor is shown. The emulator copies its
 * arrays when it takes one, so a snapshot never changes after it is handed out.
 */
package digital.vmstudio.code.core.terminal.session

class TerminalScreen(
    val lines: List<Line>,
    val rows: Int,
    val columns: Int,
    val cursorRow: Int,
    val cursorColumn: Int,
    val cursorVisible: Boolean,
) {
    class Line(val chars: CharArray, val length: Int, val styles: LongArray)

    companion object {
        val EMPTY = TerminalScreen(emptyList(), rows = 0, columns = 0, cursorRow = 0, cursorColumn = 0, cursorVisible = false)
    }
}
