/*
 * Styles the editor text for display by tokenizing it and laying each token's style over the
 * unchanged characters. The last result is reused while the text stays identical, so repeated
 * filtering skips tokenizing.
 */
package digital.vmstudio.code.feature.editor

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import digital.vmstudio.code.core.editor.ColorScheme
import digital.vmstudio.code.core.editor.SyntaxHighlighter

/**
 * Applies token-based syntax highlighting as a visual transformation. Text length is unchanged
 * (offset mapping is identity), so cursor and selection stay valid.
 */
internal class SyntaxHighlightTransformation(
    private val highlighter: SyntaxHighlighter,
    private val scheme: ColorScheme,
) : VisualTransformation {
    /**
     * One-entry cache: the last source and its result, replaced after any change.
     */
    private var cachedSource: String? = null
    private var cachedResult: TransformedText? = null

    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        // Very large texts are shown without highlighting.
        if (source.length > MAX_HIGHLIGHT_CHARS) {
            // Over the limit, the text comes back unstyled and the cache is left as it was.
            return TransformedText(text, OffsetMapping.Identity)
        }
        cachedResult
            ?.let { cached ->
                if (cachedSource == source) {
                    return cached
                }
            }
        // If tokenizing throws, no tokens are used and the text still shows, unstyled.
        val tokens = runCatching { highlighter.tokenize(source, scheme) }.getOrDefault(emptyList())
        val annotated =
            buildAnnotatedString {
                append(source)
                tokens.forEach { token ->
                    val start = token.start.coerceIn(0, source.length)
                    val end = token.end.coerceIn(start, source.length)
                    if (end > start) {
                        addStyle(token.style, start, end)
                    }
                }
            }
        val result =
            TransformedText(
                text = annotated,
                offsetMapping = OffsetMapping.Identity,
            )
        cachedSource = source
        cachedResult = result
        return result
    }

    private companion object {
        const val MAX_HIGHLIGHT_CHARS = 60_000
    }
}
