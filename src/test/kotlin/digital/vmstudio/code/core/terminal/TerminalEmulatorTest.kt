/*
 * Feeds byte streams into TerminalEmulator and checks its snapshots. The tests cover printed text
 * and line breaks, deferred wrap and scrollback, erase sequences, SGR styles, input split
 * mid-sequence, resize, the alternate screen and sequences that must be ignored. Each test drives
 * feed, through type() for whole strings, and then reads snapshot, whose rows come back as
 * TerminalScreen lines. texts() trims trailing blanks so rows compare as plain strings. Cursor
 * positions in snapshots are zero-based.
 */
package digital.vmstudio.code.core.terminal

import digital.vmstudio.code.core.terminal.emulator.TerminalEmulator
import digital.vmstudio.code.core.terminal.emulator.TerminalStyle
import digital.vmstudio.code.core.terminal.session.TerminalScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalEmulatorTest {
    /**
     * Encodes the text as UTF-8 and feeds the whole string at once.
     */
    private fun TerminalEmulator.type(text: String) = feed(text.toByteArray())

    /**
     * Only the first length chars of a line are text, and trailing blanks are cut so unfilled
     * cells compare equal to "".
     */
    private fun TerminalScreen.texts() = lines.map { String(it.chars, 0, it.length).trimEnd() }

    @Test
    fun typedCommandEchoAndOutputBecomeScreenLines() {
        val emulator = TerminalEmulator(rows = 4, columns = 20)
        emulator.type("user@host:~$ ")
        emulator.type("ls\r\n")
        emulator.type("notes.txt  src\r\nuser@host:~$ ")
        val screen = emulator.snapshot()
        assertEquals(listOf("user@host:~$ ls", "notes.txt  src", "user@host:~$", ""), screen.texts())
        // The final prompt "user@host:~$ " is 13 chars, so the cursor rests on row 2 at column 13,
        // after the trailing space that texts() trimmed.
        assertEquals(2, screen.cursorRow)
        assertEquals(13, screen.cursorColumn)
    }

    @Test
    fun wrapAndScrollKeepLinesInScrollback() {
        val emulator = TerminalEmulator(rows = 3, columns = 4, scrollbackLines = 1)
        // Two exactly full lines then CRLF: the deferred wrap leaves no blank line between.
        emulator.type("abcdefgh\r\nij\r\nkl")
        // abcd went to the one-line scrollback when kl made the screen scroll.
        assertEquals(listOf("efgh", "ij", "kl"), emulator.snapshot().texts())
        assertEquals(listOf("abcd", "efgh", "ij"), emulator.snapshot(scrollOffset = 1).texts())
        emulator.type("\r\nmn")
        // The second scroll pushes efgh into scrollback and drops abcd, because only one line is
        // kept. The screen now shows ij, kl and mn, and an offset of 5 is held to the one kept
        // line.
        assertEquals(listOf("efgh", "ij", "kl"), emulator.snapshot(scrollOffset = 5).texts())
    }

    @Test
    fun eraseInLineAndDisplay() {
        val emulator = TerminalEmulator(rows = 3, columns = 5)
        emulator.type("11111\r\n22222\r\n33333")
        // At row 2 column 3 (one-based), ESC[1K blanks columns 1 to 3 of that row. Then, at row 1
        // column 4, ESC[K blanks column 4 to the end.
        emulator.type("\u001b[2;3H\u001b[1K\u001b[1;4H\u001b[K")
        assertEquals(listOf("111", "   22", "33333"), emulator.snapshot().texts())
        // ESC[J from row 2 column 5 blanks that cell and every row below.
        emulator.type("\u001b[2;5H\u001b[J")
        assertEquals(listOf("111", "   2", ""), emulator.snapshot().texts())
        emulator.type("\u001b[2J")
        assertEquals(listOf("", "", ""), emulator.snapshot().texts())
    }

    @Test
    fun sgrSetsAndClearsFlagsAndColours() {
        val emulator = TerminalEmulator(rows = 1, columns = 10)
        // The 1 inside 38;5;1 is a colour argument, not bold.
        emulator.type("\u001b[1;4;31mA\u001b[22;24;39;104mB\u001b[38;5;1;3mC\u001b[0mD")
        // In a, bold, underline and foreground 1 are set. In b, 22 and 24 clear those flags, 39
        // restores the default foreground, and bright background 104 maps to index 12. In c, 3
        // sets italic. After ESC[0m, d has style 0.
        val (a, b, c, d) = emulator.snapshot().lines[0].styles.toList()
        assertTrue(TerminalStyle.hasFlag(a, TerminalStyle.BOLD) && TerminalStyle.hasFlag(a, TerminalStyle.UNDERLINE))
        assertEquals(1, TerminalStyle.foreground(a))
        assertFalse(TerminalStyle.hasFlag(b, TerminalStyle.BOLD) || TerminalStyle.hasFlag(b, TerminalStyle.UNDERLINE))
        assertEquals(TerminalStyle.DEFAULT_COLOR, TerminalStyle.foreground(b))
        assertEquals(12, TerminalStyle.background(b))
        assertTrue(TerminalStyle.hasFlag(c, TerminalStyle.ITALIC))
        assertFalse(TerminalStyle.hasFlag(c, TerminalStyle.BOLD))
        assertEquals(0L, d)
    }

    @Test
    fun csiAndUtf8SplitAcrossFeedCalls() {
        val emulator = TerminalEmulator(rows = 3, columns = 10)
        // ESC [ 2 ; 3 H takes six bytes and é takes two, eight in all.
        val bytes = "\u001b[2;3Hé".toByteArray()
        // The first chunk stops inside the CSI, the second ends after the first byte of é, and the
        // last byte completes it. The emulator must carry its parser state across calls.
        emulator.feed(bytes, 0, 3)
        emulator.feed(bytes, 3, bytes.size - 4)
        emulator.feed(bytes, bytes.size - 1, 1)
        val screen = emulator.snapshot()
        assertEquals(listOf("", "  é", ""), screen.texts())
        // é landed at row 1 column 2 (zero-based), so the cursor moved to column 3.
        assertEquals(1, screen.cursorRow)
        assertEquals(3, screen.cursorColumn)
    }

    @Test
    fun resizeKeepsCursorLineAndCutsColumns() {
        val emulator = TerminalEmulator(rows = 4, columns = 6)
        emulator.type("one\r\ntwo\r\nthree\r\nfour")
        // Before the resize the cursor is on row 3 after "four". Shrinking to two rows keeps the
        // bottom rows, so the cursor line stays visible, and pushes "one" and "two" into
        // scrollback.
        emulator.resize(rows = 2, columns = 3)
        val screen = emulator.snapshot()
        assertEquals(listOf("thr", "fou"), screen.texts())
        assertEquals(1, screen.cursorRow)
        // Column 4 is past the new width of 3, so the cursor is held to the last column, 2.
        assertEquals(2, screen.cursorColumn)
        assertEquals(listOf("one", "two"), emulator.snapshot(scrollOffset = 2).texts())
    }

    @Test
    fun alternateScreenAndSkippedSequences() {
        val emulator = TerminalEmulator(rows = 2, columns = 10)
        // Window titles (OSC ended by BEL and by ST), a charset choice and xterm's CSI > 4;1 m leave no trace.
        emulator.type("\u001b]0;title\u0007\u001b]2;t\u001b\\\u001b(B\u001b[>4;1mmain")
        // Switches to the alternate screen, hides the cursor and homes it before printing.
        emulator.type("\u001b[?1049h\u001b[?25l\u001b[Hvim")
        assertEquals(listOf("vim", ""), emulator.snapshot().texts())
        assertFalse(emulator.snapshot().cursorVisible)
        // Leaving the alternate screen brings back "main", with the cursor after it at column 4.
        emulator.type("\u001b[?1049l\u001b[?25h")
        val screen = emulator.snapshot()
        assertEquals(listOf("main", ""), screen.texts())
        // Style 0 shows that CSI > 4;1 m was not read as SGR underline.
        assertEquals(0L, screen.lines[0].styles[0])
        assertEquals(4, screen.cursorColumn)
        assertTrue(screen.cursorVisible)
    }
}
