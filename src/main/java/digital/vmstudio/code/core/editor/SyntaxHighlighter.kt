/*
 * A small tokenizer for the editor: it marks keywords, string literals, comments and numbers, with
 * the rules chosen by the file name's extension. C-like languages (Kotlin, Java, JavaScript, C,
 * Go, Rust...) have line comments after // and block comments; Python, shell, YAML and similar have
 * comments after #. Strings are quoted with " or ' and end at the line's end when unclosed. Other
 * files get no tokens.
 */
package digital.vmstudio.code.core.editor

import androidx.compose.ui.text.SpanStyle

/**
 * Returns the coloured spans of a text in one left-to-right pass. The constructor picks a rule set
 * from the file name, and tokenize tries, at each position and in this order, a line comment, a
 * block comment, a quoted string, a number and then a word. Each match becomes a SyntaxToken whose
 * start is inclusive and end exclusive, so tokens come out ascending and never overlap.
 * Whitespace, punctuation and words that are not keywords get no token.
 */
data class SyntaxToken(val start: Int, val end: Int, val style: SpanStyle)

class SyntaxHighlighter(fileName: String) {
    private class Rules(val keywords: Set<String>, val lineComment: String, val blockComments: Boolean)

    /**
     * Only the text after the last dot counts, lowercased. "Main.KT" gives "kt" and so C_LIKE,
     * while "Makefile" has no dot, gives an empty extension and so null rules.
     */
    private val rules: Rules? = when (fileName.substringAfterLast('.', "").lowercase()) {
        in C_LIKE_EXTENSIONS -> C_LIKE
        in HASH_EXTENSIONS -> HASH
        else -> null
    }

    /**
     * With null rules every call returns an empty list.
     */
    fun tokenize(text: String, scheme: ColorScheme): List<SyntaxToken> {
        val rules = rules ?: return emptyList()
        val keyword = SpanStyle(color = scheme.keyword)
        val string = SpanStyle(color = scheme.string)
        val comment = SpanStyle(color = scheme.comment)
        val number = SpanStyle(color = scheme.number)
        val tokens = ArrayList<SyntaxToken>()
        var i = 0
        while (i < text.length) {
            val start = i
            val c = text[i]
            when {
                // This is checked before block comments and strings. The token stops before the
                // newline, or at the end of the text when there is none.
                text.startsWith(rules.lineComment, i) -> {
                    i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
                    tokens += SyntaxToken(start, i, comment)
                }
                rules.blockComments && text.startsWith("/*", i) -> {
                    i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                    tokens += SyntaxToken(start, i, comment)
                }
                c == '"' || c == '\'' -> {
                    // A backslash skips itself and the next character, so the escaped quote in
                    // 'it\'s' does not close the string. A backslash as the last character steps
                    // past the end, which the minOf clamp undoes.
                    i++
                    while (i < text.length && text[i] != c && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
                    if (i < text.length && text[i] == c) i++
                    i = minOf(i, text.length)
                    tokens += SyntaxToken(start, i, string)
                }
                // Letters, digits, dots and underscores continue a number, so "0x1F", "1_000" and
                // "3.14f" each make one token.
                c.isDigit() -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '.' || text[i] == '_')) i++
                    tokens += SyntaxToken(start, i, number)
                }
                // Words are matched case-sensitively, so "None" is a keyword in HASH files but
                // "IF" is a keyword nowhere.
                c.isLetter() || c == '_' -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    if (text.substring(start, i) in rules.keywords) tokens += SyntaxToken(start, i, keyword)
                }
                else -> i++
            }
        }
        return tokens
    }

    private companion object {
        /**
         * Entries must stay lowercase, because the extension is lowercased before the lookup.
         */
        val C_LIKE_EXTENSIONS = setOf(
            "kt", "kts", "java", "gradle", "groovy", "scala", "js", "jsx", "mjs", "ts", "tsx",
            "c", "h", "cc", "cpp", "hpp", "cs", "go", "rs", "swift", "dart", "php",
        )
        val HASH_EXTENSIONS = setOf("py", "sh", "bash", "zsh", "rb", "pl", "yml", "yaml", "toml", "conf", "cfg", "ini")

        val C_LIKE = Rules(
            keywords = setOf(
                "abstract", "break", "case", "catch", "class", "const", "continue", "data", "default", "do",
                "else", "enum", "export", "extends", "false", "final", "finally", "fn", "for", "fun",
                "func", "function", "if", "implements", "import", "in", "interface", "is", "let", "match",
                "new", "null", "object", "override", "package", "private", "protected", "public", "return",
                "static", "struct", "super", "switch", "this", "throw", "true", "try", "typeof", "val",
                "var", "void", "when", "while",
            ),
            lineComment = "//",
            blockComments = true,
        )
        val HASH = Rules(
            keywords = setOf(
                "and", "as", "case", "class", "def", "do", "done", "elif", "else", "end", "esac", "except",
                "export", "false", "fi", "for", "from", "function", "if", "import", "in", "is", "lambda",
                "local", "None", "not", "or", "pass", "raise", "return", "then", "True", "False", "true",
                "try", "while", "with", "yield",
            ),
            lineComment = "#",
            blockComments = false,
        )
    }
}
