/*
 * Renders a markdown string as Compose UI by parsing it with MarkdownParser into MarkdownBlock
 * lists and drawing one composable per block inside a single Column. When the text is not
 * selectable and is longer than the split threshold, it is split into a stable prefix and a
 * growing tail. Each part is parsed under its own remember key, so appending to the string
 * re-parses only the tail while the prefix string stays the same. Inline spans become
 * AnnotatedStrings through toAnnotated, code blocks get regex-based coloring and a copy button,
 * and table rows are drawn as cards of "header: value" lines. When selectable, everything is
 * wrapped in a SelectionContainer, from which code blocks opt out.
 */
package digital.vmstudio.code.core.ui.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import digital.vmstudio.code.core.ui.R
import digital.vmstudio.code.core.ui.theme.VmSpacing
import digital.vmstudio.code.core.ui.theme.VmTheme

/**
 * Width of the bar drawn along the left edge of quote blocks.
 */
private const val QUOTE_BAR_DP = 3

/**
 * Start padding per bullet nesting level; depth 2 gives 32dp.
 */
private const val NEST_INDENT_DP = 16

/**
 * Splitting happens only when selectable is false, so selectable text is always parsed as one
 * piece.
 */
@Composable
fun MarkdownText(
    markdown: String,
        modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    selectable: Boolean = true,
) {

    // Keyed on both inputs so that toggling selectable recomputes the split. Example: a
    // 200-character string, or any selectable string, yields an empty prefix and the whole text as
    // the tail.
    val streamSplit = remember(markdown, selectable) {
        if (selectable || markdown.length <= STREAM_SPLIT_THRESHOLD) {
            "" to markdown
        } else {
            splitStreamingMarkdown(markdown)
        }
    }
    // The prefix is re-parsed only when the prefix string itself changes, which happens only when
    // the stable break moves. Appends that leave the break in place reuse the parsed blocks.
    val prefixBlocks = remember(streamSplit.first) {
        if (streamSplit.first.isEmpty()) {
            emptyList()
        } else {
            MarkdownParser.parse(streamSplit.first)
        }
    }
    // The tail is re-parsed on every change to it; an empty tail skips the parser and renders
    // nothing.
    val tailBlocks = remember(streamSplit.second) {
        if (streamSplit.second.isEmpty()) {
            emptyList()
        } else {
            MarkdownParser.parse(streamSplit.second)
        }
    }

    val spacing = VmTheme.spacing
    val quoteBarColor = MaterialTheme.colorScheme.outlineVariant

    // Both branches build identical content; the only difference is whether text inside it can be
    // selected.
    if (selectable) {
        SelectionContainer {
            MarkdownTextContent(
                modifier = modifier,
                spacing = spacing,
                prefixBlocks = prefixBlocks,
                color = color,
                quoteBarColor = quoteBarColor,
                tailBlocks = tailBlocks,
            )
        }
    } else {
        MarkdownTextContent(
            modifier = modifier,
            spacing = spacing,
            prefixBlocks = prefixBlocks,
            color = color,
            quoteBarColor = quoteBarColor,
            tailBlocks = tailBlocks,
        )
    }
}

/**
 * Prefix and tail blocks share one Column with the same spacing, so the split point leaves no
 * visible seam.
 */
@Composable
private fun MarkdownTextContent(
    modifier: Modifier,
    spacing: VmSpacing,
    prefixBlocks: List<MarkdownBlock>,
    color: Color,
    quoteBarColor: Color,
    tailBlocks: List<MarkdownBlock>,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
        RenderMarkdownBlocks(prefixBlocks, color, quoteBarColor)
        RenderMarkdownBlocks(tailBlocks, color, quoteBarColor)
    }
}

@Composable
private fun RenderMarkdownBlocks(
    blocks: List<MarkdownBlock>,
    color: Color,
    quoteBarColor: Color,
) {
    val spacing = VmTheme.spacing

    blocks.forEach { block ->
        when (block) {
            is MarkdownBlock.Heading -> {
                Text(
                    text = toAnnotated(block.spans),
                    color = color,
                    style = when (block.level) {
                        // Level 1 maps to titleMedium, level 2 to titleSmall, and every deeper
                        // level to labelLarge.
                        1 -> MaterialTheme.typography.titleMedium
                            2 -> MaterialTheme.typography.titleSmall
                            else -> MaterialTheme.typography.labelLarge
                        },
                )
            }

            is MarkdownBlock.BulletItem -> {
                // The marker and the item text sit in separate Texts, so wrapped lines align under
                // the text rather than under the marker. The marker is the ordinal string when
                // present, otherwise a bullet character.
                Row(
                    modifier = Modifier.padding(start = (block.depth * NEST_INDENT_DP).dp),
                    horizontalArrangement = Arrangement.spacedBy(spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        block.ordinal ?: "\u2022",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = toAnnotated(block.spans),
                        color = color,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            is MarkdownBlock.Table -> {
                TableView(block, color)
            }

            is MarkdownBlock.Quote -> {
                // drawBehind comes before padding, so the bar covers the full padded height at x =
                // 0 while the text starts spacing.sm to its right.
                Text(
                    text = toAnnotated(block.spans),
                    modifier = Modifier.drawBehind {
                        drawRect(
                            color = quoteBarColor,
                            size = size.copy(width = QUOTE_BAR_DP.dp.toPx()),
                        )
                    }
                        .padding(start = spacing.sm),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            is MarkdownBlock.Rule -> {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = spacing.xs),
                )
            }

            is MarkdownBlock.CodeBlock -> {
                // Keeps code out of the surrounding SelectionContainer; copying is done through
                // the block's own button.
                DisableSelection {
                    CodeBlockView(block)
                }
            }

            is MarkdownBlock.Paragraph -> {
                Text(
                    text = toAnnotated(block.spans),
                    color = color,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Strings of this length or shorter are never split.
 */
private const val STREAM_SPLIT_THRESHOLD = 240

/**
 * The last 80 characters can never fall into the prefix, so a break is taken only when enough text
 * follows it.
 */
private const val STREAM_TAIL_RESERVE = 80

// Splits streamed markdown after the last blank line that lies outside code fences and tables
// and before the reserved tail, so the stable prefix can be parsed separately from the growing tail.
private fun splitStreamingMarkdown(source: String): Pair<String, String> {
    var inFence = false
    var lastStableBreak = 0
    // Highest allowed split offset; for a 300-character source this is 220.
    val maxSplit = (source.length - STREAM_TAIL_RESERVE).coerceAtLeast(0)
    var prevBlank = false
    var prevTable = false

    var i = 0
    while (i < source.length) {
        // end is the index of the line's newline, or source.length for the last line, which has
        // none.
        val end = source.indexOf('\n', i).let { if (it < 0) source.length else it }
        val line = source.substring(i, end)
        val trimmed = line.trimStart()
        val isBlank = trimmed.isEmpty()
        val isTable = trimmed.startsWith("|")

        // Any line starting with ``` flips the fence state, whether it opens or closes a fence,
        // and is never itself a break. A break is recorded only at a blank line that is outside a
        // fence, is not directly after a table row or another blank line, and ends within
        // 1..maxSplit.
        if (trimmed.startsWith("```")) {
            inFence = !inFence
        } else if (
            !inFence &&
            !prevTable &&
            isBlank &&
            !prevBlank &&
            end in 1..maxSplit
        ) {
            // The split falls just past the blank line's newline. Example: for "para\n\nnext", the
            // blank line has end = 5, so the break is 6, giving the prefix "para\n\n" and the tail
            // "next".
            lastStableBreak = if (end < source.length) end + 1 else end
        }

        // Only the immediately preceding line is tracked, so in a run of blank lines only the
        // first can become a break.
        prevBlank = isBlank
        prevTable = isTable

        // Stops after the last line so that i never moves past the end of the string.
        if (end >= source.length) {
            break
        }
        i = end + 1
    }

    // If no qualifying break is found, the result matches the unsplit case: an empty prefix and
    // the whole source as the tail.
    return if (lastStableBreak > 0) {
        source.substring(0, lastStableBreak) to source.substring(lastStableBreak)
    } else {
        "" to source
    }
}

/**
 * Each row becomes its own rounded card rather than a grid. The first cell is the card's title,
 * and every other cell is prefixed with its column header.
 */
@Composable
private fun TableView(table: MarkdownBlock.Table, color: Color) {
    val spacing = VmTheme.spacing

    Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
        table.rows.forEach { row ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(spacing.sm),
                verticalArrangement = Arrangement.spacedBy(spacing.xxs),
            ) {
                // An empty cell is skipped, but index still advances, so later cells keep their
                // matching headers.
                row.forEachIndexed { index, cell ->
                    if (cell.isEmpty()) return@forEachIndexed
                    // A row with more cells than the header gets an empty header for the extra
                    // cells, which are then shown without a label.
                    val header = table.header.getOrNull(index).orEmpty()

                    if (index == 0) {
                        Text(
                            text = toAnnotated(cell),
                            color = color,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    } else {
                        Text(
                            text = buildAnnotatedString {
                                if (header.isNotEmpty()) {
                                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                                        // Header spans are flattened to plain text, so their
                                        // inline styling is dropped, and the result is shown in
                                        // SemiBold.
                                        append(header.joinToString(separator = "") { it.text })
                                        append(": ")
                                    }
                                }
                                append(toAnnotated(cell))
                            },
                            color = color,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeBlockView(block: MarkdownBlock.CodeBlock) {
    val clipboard = LocalClipboardManager.current
    val spacing = VmTheme.spacing
    // Highlighting is redone only when the code text changes.
    val highlighted = remember(block.code) { highlightCodeSyntax(block.code) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(VmTheme.colors.codeSurface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.65f))
                .padding(start = spacing.sm, end = spacing.xxs),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is the language in upper case, or "CODE" when the language is null or
            // blank.
            Text(
                text = block.language?.uppercase()?.takeIf { it.isNotBlank() } ?: "CODE",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
            )

            // Copies the raw code, not the highlighted AnnotatedString.
            IconButton(
                onClick = { clipboard.setText(AnnotatedString(block.code)) },
                modifier = Modifier.size(30.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.ContentCopy,
                    contentDescription = stringResource(R.string.chat_copy_code_block),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // With softWrap off and a horizontal scroll, long lines scroll sideways instead of
        // wrapping.
        Text(
            text = highlighted,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = spacing.sm, vertical = spacing.xs),
            color = MaterialTheme.colorScheme.onSurface,
            softWrap = false,
            style = VmTheme.code.mono,
        )
    }
}

/**
 * Font size for inline code spans.
 */
private const val INLINE_CODE_SIZE_SP = 13

/**
 * Code longer than this is shown without any coloring.
 */
private const val MAX_SYNTAX_HIGHLIGHT_CHARS = 5000

/**
 * A single keyword list covers several languages. Word boundaries keep matches inside identifiers
 * out, so "format" does not match "for".
 */
private val CODE_KEYWORDS = Regex(
    """\b(fun|val|var|class|object|interface|return|if|else|when|for|while|in|is|as|null|true|false|suspend|private|public|internal|protected|override|data|sealed|enum|companion|import|package|def|async|await|from|try|catch|finally|throw|raise|const|let|export|default|function|type)\b""",
)

/**
 * Matches double- or single-quoted strings; a backslash consumes the next character, so an escaped
 * quote does not end the match.
 */
private val CODE_STRINGS = Regex(""""([^"\\]|\\.)*"|'([^'\\]|\\.)*'""")

/**
 * MULTILINE makes $ match at each line end, so a // or # comment is colored only up to the end of
 * its line.
 */
private val CODE_COMMENTS = Regex("""(//.*$|#.*$)""", RegexOption.MULTILINE)

/**
 * Matches whole integers or decimals such as 42 or 3.14.
 */
private val CODE_NUMBERS = Regex("""\b\d+(\.\d+)?\b""")

/**
 * The plain text is appended first, then the styles are layered in a fixed order: keywords,
 * numbers, strings, comments. Where ranges overlap, the later color wins. A keyword inside a
 * string therefore takes the string color but keeps the SemiBold weight, which the string style
 * does not set.
 */
private fun highlightCodeSyntax(code: String): AnnotatedString =
        buildAnnotatedString {
            append(code)

            // Beyond the limit, the builder returns the text with no styles.
            if (code.length > MAX_SYNTAX_HIGHLIGHT_CHARS) return@buildAnnotatedString
            // A match range is inclusive, so the end passed to addStyle is last + 1.
            CODE_KEYWORDS.findAll(code).forEach { match ->
                addStyle(
                    style = SpanStyle(
                        color = Color(0xFFC792EA),
                        fontWeight = FontWeight.SemiBold,
                    ),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }

            // Numbers are styled after keywords, so any overlap takes the number color.
            CODE_NUMBERS.findAll(code).forEach { match ->
                addStyle(
                    style = SpanStyle(color = Color(0xFFF78C6C)),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }

            // Strings override the keyword and number colors inside quotes.
            CODE_STRINGS.findAll(code).forEach { match ->
                addStyle(
                    style = SpanStyle(color = Color(0xFFC3E88D)),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }

            // Comments are styled last, so their color and italics cover everything on the rest of
            // the line.
            CODE_COMMENTS.findAll(code).forEach { match ->
                addStyle(
                    style = SpanStyle(
                        color = Color(0xFF697098),
                        fontStyle = FontStyle.Italic,
                    ),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }
        }

/**
 * Theme colors are read during composition, outside remember, so they can be used as keys and a
 * theme change rebuilds the string.
 */
@Composable
private fun toAnnotated(spans: List<MarkdownSpan>): AnnotatedString {
    val codeSurface = VmTheme.colors.codeSurface
    val secondary = MaterialTheme.colorScheme.secondary
    val primary = MaterialTheme.colorScheme.primary
    return remember(spans, codeSurface, secondary, primary) {
        buildAnnotatedString {
            // Each span gets one SpanStyle built from its flags. Code spans get a monospace font,
            // a smaller size, the secondary color and a code background. Unset flags stay
            // unspecified, so the enclosing Text's style applies.
            spans.forEach { span ->
                val style = SpanStyle(
                    color = if (span.code) secondary else Color.Unspecified,
                    fontSize = if (span.code) INLINE_CODE_SIZE_SP.sp else TextUnit.Unspecified,
                    fontWeight = if (span.bold) FontWeight.SemiBold else null,
                    fontStyle = if (span.italic) FontStyle.Italic else null,
                    fontFamily = if (span.code) FontFamily.Monospace else null,
                    background = if (span.code) codeSurface else Color.Unspecified,
                )

                // A span without a URL gets only its own formatting.
                if (span.url == null) {
                    withStyle(style) { append(span.text) }
                } else {
                    // Only web and mail links become clickable; other schemes are just colored.
                    val safe =
                        span.url.startsWith("http://", ignoreCase = true) ||
                            span.url.startsWith("https://", ignoreCase = true) ||
                            span.url.startsWith("mailto:", ignoreCase = true)
                    // A clickable link is drawn only with the primary, underlined link style; the
                    // span's bold, italic or code formatting is not applied in this branch.
                    if (safe) {
                        withLink(
                            LinkAnnotation.Url(
                                url = span.url,
                                styles = TextLinkStyles(
                                    SpanStyle(color = primary, textDecoration = TextDecoration.Underline),
                                ),
                            ),
                        ) { append(span.text) }
                    } else {
                        // A link with any other scheme keeps the span's own style, colored
                        // primary, with no underline and no click handling.
                        withStyle(style.copy(color = primary)) { append(span.text) }
                    }
                }
            }
        }
    }
}
