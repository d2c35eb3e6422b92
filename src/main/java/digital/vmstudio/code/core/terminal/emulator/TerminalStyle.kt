/*
 * Packs a cell's style into one Long: attribute flags in the low byte (1 bold, 4 italic,
 * 8 underline, 128 strike-through), the foreground colour in bits 16-23 and the background in bits
 * 24-31. A colour is stored as its index (0-15: the eight standard colours, then the eight bright
 * ones) plus one, so 0 means the default colour and a style of 0 is plain text.
 */
package digital.vmstudio.code.core.terminal.emulator

object TerminalStyle {
    const val BOLD = 1L
    const val ITALIC = 4L
    const val UNDERLINE = 8L
    const val STRIKE_THROUGH = 128L

    /** What foreground and background return for the terminal's default colour. */
    const val DEFAULT_COLOR = -1

    private const val FOREGROUND_SHIFT = 16
    private const val BACKGROUND_SHIFT = 24

    fun hasFlag(style: Long, flag: Long): Boolean = style and flag != 0L

    /** The foreground colour index 0-15, or DEFAULT_COLOR. */
    fun foreground(style: Long): Int = colorAt(style, FOREGROUND_SHIFT)

    /** The background colour index 0-15, or DEFAULT_COLOR. */
    fun background(style: Long): Int = colorAt(style, BACKGROUND_SHIFT)

    internal fun withForeground(style: Long, color: Int): Long = withColor(style, color, FOREGROUND_SHIFT)

    internal fun withBackground(style: Long, color: Int): Long = withColor(style, color, BACKGROUND_SHIFT)

    private fun colorAt(style: Long, shift: Int): Int = ((style shr shift) and 0xFF).toInt() - 1

    private fun withColor(style: Long, color: Int, shift: Int): Long =
        (style and (0xFFL shl shift).inv()) or ((color + 1).toLong() shl shift)
}
