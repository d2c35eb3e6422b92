/*
 * The colours TerminalView paints a cell style with: the sixteen ANSI colours by the index
 * TerminalStyle stores, and the screen's own foreground and background for the default colour.
 */
package digital.vmstudio.code.feature.terminal

import androidx.compose.ui.graphics.Color
import digital.vmstudio.code.core.terminal.emulator.TerminalStyle

class TerminalPalette(
    private val defaultForeground: Color,
    private val defaultBackground: Color,
) {
    fun foreground(style: Long): Color = colorOf(TerminalStyle.foreground(style), defaultForeground)

    fun background(style: Long): Color = colorOf(TerminalStyle.background(style), defaultBackground)

    fun hasDefaultBackground(style: Long): Boolean = TerminalStyle.background(style) == TerminalStyle.DEFAULT_COLOR

    private fun colorOf(index: Int, default: Color): Color = ANSI.getOrNull(index) ?: default

    private companion object {
        /** Black, red, green, yellow, blue, magenta, cyan, white, then their bright variants. */
        val ANSI = listOf(
            Color(0xFF000000), Color(0xFFCD3131), Color(0xFF0DBC79), Color(0xFFE5E510),
            Color(0xFF2472C8), Color(0xFFBC3FBC), Color(0xFF11A8CD), Color(0xFFE5E5E5),
            Color(0xFF666666), Color(0xFFF14C4C), Color(0xFF23D18B), Color(0xFFF5F543),
            Color(0xFF3B8EEA), Color(0xFFD670D6), Color(0xFF29B8DB), Color(0xFFFFFFFF),
        )
    }
}
