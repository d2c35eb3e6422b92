/*
 * A VT100/xterm-subset terminal. Bytes from the shell go in through feed (UTF-8; a sequence may be
 * split across calls) and change a grid of rows x columns cells; snapshot copies the grid out as a
 * TerminalScreen. It handles printable text with xterm's deferred wrap, CR, LF, BS and TAB; CSI
 * cursor movement (A B C D H f G d), erase in display and line (J K), SGR attributes and the 16
 * colours, cursor show/hide (?25) and the alternate screen (?1049). OSC and the other string
 * sequences, and every sequence it does not know, are read to their end and dropped. Lines that
 * scroll off the top of the main screen are kept, up to scrollbackLines, for snapshot to show.
 */
package digital.vmstudio.code.core.terminal.emulator

import digital.vmstudio.code.core.terminal.session.TerminalScreen

class TerminalEmulator(
    private var rows: Int,
    private var columns: Int,
    private val scrollbackLines: Int = 5000,
) {
    private class Row(val chars: CharArray, val styles: LongArray)

    private enum class State { GROUND, ESCAPE, CSI, STRING }

    private var grid = blankGrid()
    private val history = ArrayDeque<Row>()

    /** The main screen while the alternate screen is shown, else null. */
    private var savedMainGrid: MutableList<Row>? = null
    private var savedCursorRow = 0
    private var savedCursorColumn = 0

    private var cursorRow = 0
    private var cursorColumn = 0
    private var cursorVisible = true

    /** Set after writing the last column: the next printable character wraps to a new line first. */
    private var wrapPending = false
    private var style = 0L

    private var state = State.GROUND
    private val params = ArrayList<Int>()
    private var param = 0
    private var csiPrivate = false

    /** Set by a prefix or intermediate byte other than '?': the sequence is read but not run. */
    private var csiIgnored = false

    private var utf8Needed = 0
    private var utf8CodePoint = 0

    fun feed(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) {
        for (i in offset until offset + length) decode(bytes[i].toInt() and 0xFF)
    }

    /**
     * Keeps the top-left part of the grid. When the cursor row no longer fits, the rows above it
     * move into the scrollback so the cursor line stays on screen.
     */
    fun resize(rows: Int, columns: Int) {
        val dropped = (cursorRow - rows + 1).coerceAtLeast(0)
        if (savedMainGrid == null) repeat(dropped) { pushHistory(grid[it]) }
        this.rows = rows
        this.columns = columns
        grid = fitGrid(grid, dropped)
        savedMainGrid = savedMainGrid?.let { fitGrid(it, 0) }
        moveCursor(cursorRow - dropped, cursorColumn)
    }

    /** The screen as shown after scrolling back [scrollOffset] lines into the scrollback. */
    fun snapshot(scrollOffset: Int = 0): TerminalScreen {
        val offset = scrollOffset.coerceIn(0, history.size)
        val first = history.size - offset
        val lines = (first until first + rows).map { i ->
            val row = fitRow(if (i < history.size) history[i] else grid[i - history.size])
            TerminalScreen.Line(row.chars, columns, row.styles)
        }
        return TerminalScreen(lines, rows, columns, cursorRow + offset, cursorColumn, cursorVisible)
    }

    private fun decode(byte: Int) {
        if (utf8Needed > 0) {
            if (byte and 0xC0 == 0x80) {
                utf8CodePoint = (utf8CodePoint shl 6) or (byte and 0x3F)
                if (--utf8Needed == 0) process(utf8CodePoint)
                return
            }
            utf8Needed = 0
            process(REPLACEMENT)
        }
        when {
            byte < 0x80 -> process(byte)
            byte and 0xE0 == 0xC0 -> { utf8CodePoint = byte and 0x1F; utf8Needed = 1 }
            byte and 0xF0 == 0xE0 -> { utf8CodePoint = byte and 0x0F; utf8Needed = 2 }
            byte and 0xF8 == 0xF0 -> { utf8CodePoint = byte and 0x07; utf8Needed = 3 }
            else -> process(REPLACEMENT)
        }
    }

    private fun process(codePoint: Int) {
        when (state) {
            State.GROUND -> if (codePoint < 0x20) control(codePoint) else if (codePoint != DEL) print(codePoint)
            State.ESCAPE -> escape(codePoint)
            State.CSI -> csi(codePoint)
            // OSC, DCS and the like end at BEL or at ST (ESC \), which ESCAPE reads as an unknown final.
            State.STRING -> if (codePoint == BEL) state = State.GROUND else if (codePoint == ESC) state = State.ESCAPE
        }
    }

    /** BEL and the control characters not named here are ignored. */
    private fun control(c: Int) {
        when (c) {
            ESC -> state = State.ESCAPE
            CR -> moveCursor(cursorRow, 0)
            LF -> lineFeed()
            BS -> moveCursor(cursorRow, cursorColumn - 1)
            TAB -> moveCursor(cursorRow, (cursorColumn / 8 + 1) * 8)
        }
    }

    private fun escape(c: Int) {
        state = when (c) {
            '['.code -> {
                params.clear()
                param = 0
                csiPrivate = false
                csiIgnored = false
                State.CSI
            }
            ']'.code, 'P'.code, 'X'.code, '^'.code, '_'.code -> State.STRING
            // Intermediate bytes (as in ESC ( B) come before the final byte, which ends the sequence.
            ESC, in 0x20..0x2F -> State.ESCAPE
            else -> State.GROUND
        }
    }

    private fun csi(c: Int) {
        when (c) {
            in '0'.code..'9'.code -> param = (param * 10 + (c - '0'.code)).coerceAtMost(MAX_PARAM)
            ';'.code -> { params += param; param = 0 }
            '?'.code -> csiPrivate = true
            in 0x20..0x3F -> csiIgnored = true
            in 0x40..0x7E -> {
                params += param
                state = State.GROUND
                if (!csiIgnored) runCsi(c.toChar())
            }
            else -> if (c < 0x20) control(c)
        }
    }

    private fun runCsi(final: Char) {
        if (csiPrivate) {
            if (final == 'h' || final == 'l') params.forEach { setPrivateMode(it, final == 'h') }
            return
        }
        when (final) {
            'A' -> moveCursor(cursorRow - arg(0), cursorColumn)
            'B' -> moveCursor(cursorRow + arg(0), cursorColumn)
            'C' -> moveCursor(cursorRow, cursorColumn + arg(0))
            'D' -> moveCursor(cursorRow, cursorColumn - arg(0))
            'H', 'f' -> moveCursor(arg(0) - 1, arg(1) - 1)
            'G' -> moveCursor(cursorRow, arg(0) - 1)
            'd' -> moveCursor(arg(0) - 1, cursorColumn)
            'J' -> eraseInDisplay(params[0])
            'K' -> eraseInLine(params[0])
            'm' -> selectGraphicRendition()
        }
    }

    /** A missing or zero parameter takes the default. */
    private fun arg(index: Int): Int = params.getOrNull(index)?.takeIf { it != 0 } ?: 1

    private fun setPrivateMode(mode: Int, on: Boolean) {
        when (mode) {
            25 -> cursorVisible = on
            1049 -> if (on) enterAlternateScreen() else leaveAlternateScreen()
        }
    }

    private fun enterAlternateScreen() {
        if (savedMainGrid != null) return
        savedMainGrid = grid
        savedCursorRow = cursorRow
        savedCursorColumn = cursorColumn
        grid = blankGrid()
    }

    private fun leaveAlternateScreen() {
        grid = savedMainGrid ?: return
        savedMainGrid = null
        moveCursor(savedCursorRow, savedCursorColumn)
    }

    private fun selectGraphicRendition() {
        var i = 0
        while (i < params.size) {
            val p = params[i]
            style = when (p) {
                0 -> 0L
                1 -> style or TerminalStyle.BOLD
                3 -> style or TerminalStyle.ITALIC
                4 -> style or TerminalStyle.UNDERLINE
                9 -> style or TerminalStyle.STRIKE_THROUGH
                22 -> style and TerminalStyle.BOLD.inv()
                23 -> style and TerminalStyle.ITALIC.inv()
                24 -> style and TerminalStyle.UNDERLINE.inv()
                29 -> style and TerminalStyle.STRIKE_THROUGH.inv()
                in 30..37 -> TerminalStyle.withForeground(style, p - 30)
                in 90..97 -> TerminalStyle.withForeground(style, p - 90 + 8)
                39 -> TerminalStyle.withForeground(style, TerminalStyle.DEFAULT_COLOR)
                in 40..47 -> TerminalStyle.withBackground(style, p - 40)
                in 100..107 -> TerminalStyle.withBackground(style, p - 100 + 8)
                49 -> TerminalStyle.withBackground(style, TerminalStyle.DEFAULT_COLOR)
                else -> style
            }
            // 256-colour (38;5;n) and RGB (38;2;r;g;b) colours are not kept; their arguments are skipped.
            if (p == 38 || p == 48) {
                i += when (params.getOrNull(i + 1)) {
                    5 -> 2
                    2 -> 4
                    else -> 0
                }
            }
            i++
        }
    }

    private fun print(codePoint: Int) {
        if (codePoint > 0xFFFF) {
            putChar(Character.highSurrogate(codePoint))
            putChar(Character.lowSurrogate(codePoint))
        } else {
            putChar(codePoint.toChar())
        }
    }

    private fun putChar(c: Char) {
        if (wrapPending) {
            cursorColumn = 0
            lineFeed()
        }
        val row = grid[cursorRow]
        row.chars[cursorColumn] = c
        row.styles[cursorColumn] = style
        if (cursorColumn == columns - 1) wrapPending = true else cursorColumn++
    }

    private fun lineFeed() {
        wrapPending = false
        if (cursorRow == rows - 1) {
            val top = grid.removeAt(0)
            if (savedMainGrid == null) pushHistory(top)
            grid.add(blankRow())
        } else {
            cursorRow++
        }
    }

    private fun pushHistory(row: Row) {
        history.addLast(row)
        if (history.size > scrollbackLines) history.removeFirst()
    }

    private fun moveCursor(row: Int, column: Int) {
        cursorRow = row.coerceIn(0, rows - 1)
        cursorColumn = column.coerceIn(0, columns - 1)
        wrapPending = false
    }

    private fun eraseInDisplay(mode: Int) {
        when (mode) {
            0 -> {
                eraseInLine(0)
                for (r in cursorRow + 1 until rows) clear(grid[r], 0, columns)
            }
            1 -> {
                for (r in 0 until cursorRow) clear(grid[r], 0, columns)
                eraseInLine(1)
            }
            2 -> grid.forEach { clear(it, 0, columns) }
            3 -> history.clear()
        }
    }

    private fun eraseInLine(mode: Int) {
        val row = grid[cursorRow]
        when (mode) {
            0 -> clear(row, cursorColumn, columns)
            1 -> clear(row, 0, cursorColumn + 1)
            2 -> clear(row, 0, columns)
        }
    }

    private fun clear(row: Row, from: Int, to: Int) {
        row.chars.fill(' ', from, to)
        row.styles.fill(0L, from, to)
    }

    private fun blankRow() = Row(CharArray(columns) { ' ' }, LongArray(columns))

    private fun blankGrid() = MutableList(rows) { blankRow() }

    /** A copy of [row] cut or padded to the current width. */
    private fun fitRow(row: Row): Row {
        val fitted = blankRow()
        val n = minOf(row.chars.size, columns)
        row.chars.copyInto(fitted.chars, 0, 0, n)
        row.styles.copyInto(fitted.styles, 0, 0, n)
        return fitted
    }

    private fun fitGrid(old: List<Row>, firstRow: Int): MutableList<Row> =
        MutableList(rows) { r -> old.getOrNull(firstRow + r)?.let(::fitRow) ?: blankRow() }

    private companion object {
        const val BEL = 0x07
        const val BS = 0x08
        const val TAB = 0x09
        const val LF = 0x0A
        const val CR = 0x0D
        const val ESC = 0x1B
        const val DEL = 0x7F
        const val REPLACEMENT = 0xFFFD
        const val MAX_PARAM = 9999
    }
}
