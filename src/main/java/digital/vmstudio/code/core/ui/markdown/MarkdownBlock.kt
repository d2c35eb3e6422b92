/*
 * What MarkdownParser makes of markdown text: a list of blocks, each holding runs of inline text
 * (spans) with their bold, italic, code and link flags.
 */
package digital.vmstudio.code.core.ui.markdown

data class MarkdownSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val url: String? = null,
)

sealed class MarkdownBlock {
    /** "# Title" gives level 1, "### Title" level 3. */
    data class Heading(val level: Int, val spans: List<MarkdownSpan>) : MarkdownBlock()

    /** A list item; depth 0 is the outer list. ordinal is "1." for a numbered item, null for a bullet. */
    data class BulletItem(val depth: Int, val ordinal: String?, val spans: List<MarkdownSpan>) : MarkdownBlock()

    /** header holds one span list per column; rows one span list per cell. */
    data class Table(
        val header: List<List<MarkdownSpan>>,
        val rows: List<List<List<MarkdownSpan>>>,
    ) : MarkdownBlock()

    data class Quote(val spans: List<MarkdownSpan>) : MarkdownBlock()

    data object Rule : MarkdownBlock()

    /** language is the word after the opening fence, or null. */
    data class CodeBlock(val language: String?, val code: String) : MarkdownBlock()

    data class Paragraph(val spans: List<MarkdownSpan>) : MarkdownBlock()
}
