/*
 * Renders a terminal screen on a Compose canvas and turns drag gestures into whole-row scroll
 * requests. The width of one monospace glyph sets the cell size, which gives the column and row
 * count. That count is sent through onSizeChanged at once the first time and after a 150 ms settle
 * on later changes. Each frame walks every line in runs of equal style, painting a background rect
 * and then text, and draws the cursor last. One Paint is shared across all runs and reset before
 * each drawText.
 */
package digital.vmstudio.code.feature.terminal

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import digital.vmstudio.code.core.terminal.emulator.TerminalStyle
import digital.vmstudio.code.core.terminal.session.TerminalScreen
import kotlin.math.floor

/**
 * Extra pixels added under every row so adjacent lines do not touch.
 */
private const val LINE_SPACING_PX = 2f
/**
 * A negative skew leans glyphs to the right, faking italics on a typeface that has no italic face.
 */
private const val ITALIC_SKEW = -0.25f

/**
 * Canvas-backed renderer for a [TerminalScreen]. Draws per-cell background +
 * styled text with run-length coalescing and a block cursor. Also measures the
 * cell grid and reports it through [onSizeChanged].
 */
@Composable
fun TerminalView(
    screen: TerminalScreen,
    palette: TerminalPalette,
    fontSizeSp: Float,
    backgroundColor: Color,
    foregroundColor: Color,
    cursorColor: Color,
    modifier: Modifier = Modifier,
    onSizeChanged: (cols: Int, rows: Int) -> Unit = { _, _ -> },
    /**
     * Touch vertical-scroll dispatcher. Fires repeatedly as the user drags,
     * with whole rows; positive for downward drags.
     */
    onScroll: (deltaRows: Int) -> Unit = { _ -> },
) {
    val density = LocalDensity.current
    // Remembered once and mutated during drawing, so colour and decoration flags carry over
    // between runs unless they are set again before every drawText.
    val textPaint = remember {
        Paint().apply {
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
        }
    }
    val fontSizePx = with(density) { fontSizeSp.sp.toPx() }
    textPaint.textSize = fontSizePx

    // Recomputed only when the pixel font size changes. With ascent -20 and descent 5, a row is 27
    // px tall and the baseline sits 20 px below the row top.
    val metrics = remember(fontSizePx) {
        val p = Paint().apply { typeface = Typeface.MONOSPACE; textSize = fontSizePx }
        val cellWidth = p.measureText("M")
        val fm = p.fontMetrics
        val lineHeight = fm.descent - fm.ascent + LINE_SPACING_PX
        CellMetrics(
            width = cellWidth,
            height = lineHeight,
            baselineOffset = -fm.ascent,
        )
    }

    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(backgroundColor),
    ) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Floor drops partial cells. For example, 1000 px divided by 24 px cells gives 41 columns.
        // The clamp keeps the count at least 1 for a zero-size layout.
        val cols = floor(widthPx / metrics.width).toInt().coerceAtLeast(1)
        val rows = floor(heightPx / metrics.height).toInt().coerceAtLeast(1)

        // Report the first measurement immediately; later resizes are
        // debounced by 150 ms.
        var firstLayout by remember { mutableStateOf(true) }
        // Changing cols or rows restarts this effect and cancels a pending delay, so a burst of
        // resizes reports only the final grid.
        LaunchedEffect(cols, rows) {
            if (firstLayout) {
                firstLayout = false
                onSizeChanged(cols, rows)
            } else {
                kotlinx.coroutines.delay(150)
                onSizeChanged(cols, rows)
            }
        }

        // Trailing blanks are trimmed so the accessibility description does not carry padding from
        // the cell grid.
        val screenText = remember(screen.lines) {
            screen.lines.joinToString("\n") { line ->
                String(line.chars, 0, line.length).trimEnd()
            }
        }
        // Drag-to-scroll: vertical drag distance is accumulated and reported
        // in whole rows.
        val rowPx = metrics.height
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .semantics(mergeDescendants = false) { contentDescription = screenText }
                .pointerInput(rowPx) {
                    // Holds the drag distance not yet reported as rows; it starts over whenever
                    // the row height changes.
                    var pendingDy = 0f
                    detectDragGestures(
                        onDragEnd = { pendingDy = 0f },
                        onDragCancel = { pendingDy = 0f },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            pendingDy += dragAmount.y
                            val rowsToScroll = (pendingDy / rowPx).toInt()
                            if (kotlin.math.abs(rowsToScroll) >= 1) {
                                // Downward movement gives positive rows.
                                onScroll(rowsToScroll)
                                // Keeps the fractional remainder. With 27 px rows, a 60 px drag
                                // sends 2 and leaves 6 px. toInt truncates toward zero, so -30 px
                                // sends -1 and leaves -3 px.
                                pendingDy -= rowsToScroll * rowPx
                            }
                        },
                    )
                },
        ) {
            // The native canvas is needed to draw a slice of a char array with the Android Paint.
            val nativeCanvas = drawContext.canvas.nativeCanvas

            screen.lines.forEachIndexed { rowIndex, line ->
                val y = rowIndex * metrics.height
                val baseline = y + metrics.baselineOffset

                var col = 0
                // Extends each run while the style stays the same. Styles A A B give one run over
                // columns 0–1 and another at column 2.
                while (col < line.length) {
                    val style = line.styles[col]
                    var end = col + 1
                    while (end < line.length && line.styles[end] == style) end++
                    val colCount = end - col
                    val x = col * metrics.width

                    // Only cells with a non-default background get a rect; the rest show the Box
                    // background.
                    if (!palette.hasDefaultBackground(style)) {
                        val bg = palette.background(style)
                        drawRect(
                            color = bg,
                            topLeft = Offset(x, y),
                            size = Size(colCount * metrics.width, metrics.height),
                        )
                    }

                    // Runs made only of whitespace or NUL skip text drawing but still get their
                    // background.
                    if (!isSpanBlank(line.chars, col, colCount)) {
                        val fg: Color = palette.foreground(style)
                        textPaint.color = fg.toArgb()
                        textPaint.isFakeBoldText = TerminalStyle.hasFlag(style, TerminalStyle.BOLD)
                        textPaint.isUnderlineText = TerminalStyle.hasFlag(style, TerminalStyle.UNDERLINE)
                        textPaint.isStrikeThruText = TerminalStyle.hasFlag(style, TerminalStyle.STRIKE_THROUGH)
                        textPaint.textSkewX = if (TerminalStyle.hasFlag(style, TerminalStyle.ITALIC)) ITALIC_SKEW else 0f
                        nativeCanvas.drawText(line.chars, col, colCount, x, baseline, textPaint)
                    }
                    col = end
                }
            }

            // Drawn after the text, so the 75% alpha block lets the glyph beneath it show through.
            // Out-of-range cursor positions are not drawn.
            if (screen.cursorVisible &&
                screen.cursorRow in 0 until screen.rows &&
                screen.cursorColumn in 0 until screen.columns
            ) {
                drawRect(
                    color = cursorColor.copy(alpha = 0.75f),
                    topLeft = Offset(screen.cursorColumn * metrics.width, screen.cursorRow * metrics.height),
                    size = Size(metrics.width, metrics.height),
                )
            }
        }
    }
}

/**
 * Returns true when every char in the span is whitespace or NUL, and also when the length is zero.
 */
private fun isSpanBlank(chars: CharArray, start: Int, length: Int): Boolean {
    val end = start + length
    for (i in start until end) {
        val c = chars[i]
        if (!c.isWhitespace() && c != '\u0000') return false
    }
    return true
}
