/*
 * A line-based parser for the markdown that chat messages use: fenced code, headings, rules,
 * bullet and numbered lists, quotes, pipe tables and paragraphs, with inline bold, italic, code
 * and [text](url) links. An unclosed fence runs to the end of the text, so code still streaming
 * in shows as code; a bold or italic marker with no closing marker stays as text.
 */
package digital.vmstudio.code.core.ui.markdown

object MarkdownParser {
    /**
     * Allows up to six hashes followed by required whitespace, and drops a closing run of hashes.
     * So "## Setup ##" becomes a level-2 heading "Setup", while "#Setup" with no space stays
     * paragraph text.
     */
    private val HEADING = Regex("""^(#{1,6})\s+(.*?)(?:\s+#+)?\s*$""")
    /**
     * Needs three or more of a single marker, with spaces allowed between them. "* * *" is a rule,
     * but a mixed "-*-" is not.
     */
    private val RULE = Regex("""^(\*\s*){3,}$|^(-\s*){3,}$|^(_\s*){3,}$""")
    private val BULLET = Regex("""^(\s*)[-*+]\s+(.*)$""")
    private val NUMBERED = Regex("""^(\s*)(\d+)[.)]\s+(.*)$""")
    private val QUOTE = Regex("""^\s*>\s?(.*)$""")
    /**
     * Matches rows such as "|---|:---:|". The outer pipes and the colons are optional, and each
     * cell needs at least one dash.
     */
    private val TABLE_SEPARATOR = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")
    /**
     * The url cannot hold spaces or a closing parenthesis, so "[a](b c)" stays as text.
     */
    private val LINK = Regex("""\[([^\]]*)]\(([^)\s]*)\)""")

    fun parse(markdown: String): List<MarkdownBlock> {
        val lines = markdown.replace("\r\n", "\n").split('\n')
        val blocks = mutableListOf<MarkdownBlock>()
        val paragraph = mutableListOf<String>()
        // Consecutive plain lines are joined with newlines into one Paragraph. Every other block
        // calls this first, so the blocks keep the order of the text.
        fun endParagraph() {
            if (paragraph.isNotEmpty()) {
                blocks += MarkdownBlock.Paragraph(parseInline(paragraph.joinToString("\n")))
                paragraph.clear()
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()
            when {
                // Fences are tested first, so lines inside a code block are never read as headings
                // or lists.
                trimmed.startsWith("```") -> {
                    endParagraph()
                    val language = trimmed.removePrefix("```").trim().takeIf { it.isNotEmpty() }
                    val code = mutableListOf<String>()
                    // Skips the opening fence. The loop stops on the closing fence, which the
                    // outer i++ then skips. Code lines stay untrimmed so their indentation
                    // survives.
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        code += lines[i]
                        i++
                    }
                    blocks += MarkdownBlock.CodeBlock(language, code.joinToString("\n"))
                }

                trimmed.isEmpty() -> endParagraph()

                HEADING.matches(trimmed) -> {
                    endParagraph()
                    val match = HEADING.find(trimmed)!!
                    blocks += MarkdownBlock.Heading(match.groupValues[1].length, parseInline(match.groupValues[2]))
                }

                // Rules are tested before bullets because "- - -" and "* * *" also match BULLET.
                RULE.matches(trimmed) -> {
                    endParagraph()
                    blocks += MarkdownBlock.Rule
                }

                // Matched on the untrimmed line so the indent can set the depth; four spaces give
                // depth 2.
                BULLET.matches(line) -> {
                    endParagraph()
                    val match = BULLET.find(line)!!
                    blocks += MarkdownBlock.BulletItem(depth(match.groupValues[1]), null, parseInline(match.groupValues[2]))
                }

                NUMBERED.matches(line) -> {
                    endParagraph()
                    val match = NUMBERED.find(line)!!
                    blocks += MarkdownBlock.BulletItem(
                        depth(match.groupValues[1]),
                        match.groupValues[2] + ".",
                        parseInline(match.groupValues[3]),
                    )
                }

                // Gathers every consecutive quoted line into one Quote. The continue skips the
                // outer i++, because i already points past the quote.
                QUOTE.matches(line) -> {
                    endParagraph()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size && QUOTE.matches(lines[i])) {
                        quoted += QUOTE.find(lines[i])!!.groupValues[1]
                        i++
                    }
                    blocks += MarkdownBlock.Quote(parseInline(quoted.joinToString("\n")))
                    continue
                }

                // A table needs its separator row ("|---|---|") straight under the header.
                trimmed.startsWith("|") && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1]) -> {
                    endParagraph()
                    val header = cells(trimmed)
                    val rows = mutableListOf<List<List<MarkdownSpan>>>()
                    // Skips the header and separator rows. The body ends at the first line that
                    // does not start with a pipe, and row widths are not checked against the
                    // header.
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        rows += cells(lines[i].trim())
                        i++
                    }
                    blocks += MarkdownBlock.Table(header, rows)
                    continue
                }

                else -> paragraph += trimmed
            }
            i++
        }
        endParagraph()
        return blocks
    }

    /** Two spaces (or one tab) of indent per nesting level. */
    private fun depth(indent: String): Int = indent.replace("\t", "  ").length / 2

    /**
     * One leading and one trailing pipe are dropped before splitting, so "| a | b |" gives two
     * cells.
     */
    private fun cells(row: String): List<List<MarkdownSpan>> =
        row.removePrefix("|").removeSuffix("|").split('|').map { parseInline(it.trim()) }

    /**
     * ** or __ toggles bold, * or _ toggles italic (an opening marker needs a closing one later,
     * and _ inside a word is kept as text), `...` is inline code, [text](url) a link and a
     * backslash escapes the next character.
     */
    private fun parseInline(text: String): List<MarkdownSpan> {
        val spans = mutableListOf<MarkdownSpan>()
        val buffer = StringBuilder()
        var bold = false
        var italic = false
        fun flush() {
            if (buffer.isNotEmpty()) {
                spans += MarkdownSpan(buffer.toString(), bold = bold, italic = italic)
                buffer.clear()
            }
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            val link = if (c == '[') LINK.matchAt(text, i) else null
            when {
                // Only a character that is not a letter or digit can be escaped. A backslash
                // before a letter or digit, or at the very end, stays as text.
                c == '\\' && i + 1 < text.length && !text[i + 1].isLetterOrDigit() -> {
                    buffer.append(text[i + 1])
                    i += 2
                }

                // A code span needs a closing backtick later in the text. The content is taken
                // literally, but it keeps the current bold and italic flags.
                c == '`' && text.indexOf('`', i + 1) > i -> {
                    val end = text.indexOf('`', i + 1)
                    flush()
                    spans += MarkdownSpan(text.substring(i + 1, end), bold = bold, italic = italic, code = true)
                    i = end + 1
                }

                link != null -> {
                    flush()
                    spans += MarkdownSpan(link.groupValues[1], bold = bold, italic = italic, url = link.groupValues[2])
                    i = link.range.last + 1
                }

                (c == '*' || c == '_') && text.startsWith("$c$c", i) &&
                    (bold || text.indexOf("$c$c", i + 2) > i + 2) -> {
                    // Bold opens only if the same pair appears again later, but it closes on
                    // either pair, because ** and __ share one flag. So "**a__b**" bolds only "a".
                    flush()
                    bold = !bold
                    i += 2
                }

                (c == '*' || c == '_') && isItalicMarker(text, i, italic) -> {
                    // isItalicMarker decides whether this single marker opens or closes italics.
                    flush()
                    italic = !italic
                    i++
                }

                else -> {
                    buffer.append(c)
                    i++
                }
            }
        }
        flush()
        return spans
    }

    /**
     * The open parameter is the current italic state. A closing marker needs a non-space character
     * before it. An opening marker needs a non-space character after it and the same marker again
     * further on. So "*a*" gives italic "a", while "a * b" keeps its asterisk.
     */
    private fun isItalicMarker(text: String, i: Int, open: Boolean): Boolean {
        val c = text[i]
        val before = text.getOrNull(i - 1)
        val after = text.getOrNull(i + 1)
        // An underscore between letters or digits stays as text, so "snake_case_name" is
        // unchanged. An asterisk in that position can still start italics, as in "a*b*c".
        if (c == '_' && (before?.isLetterOrDigit() == true && after?.isLetterOrDigit() == true)) return false
        return if (open) {
            before != null && !before.isWhitespace()
        } else {
            after != null && !after.isWhitespace() && text.indexOf(c, i + 1) > i + 1
        }
    }
}
