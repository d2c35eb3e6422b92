package digital.vmstudio.code.core.editor

import org.junit.Assert.assertEquals
import org.junit.Test

class SyntaxHighlighterTest {
    private val scheme = ColorScheme.DARK

    private fun marks(fileName: String, text: String) =
        SyntaxHighlighter(fileName).tokenize(text, scheme).map { text.substring(it.start, it.end) to it.style.color }

    @Test
    fun highlighterMarksKeywordStringAndComment() {
        assertEquals(
            listOf("val" to scheme.keyword, "\"hi\"" to scheme.string, "// note" to scheme.comment),
            marks("Main.kt", "val s = \"hi\" // note"),
        )
    }

    @Test
    fun extensionChoosesCommentSyntax() {
        val text = "x = 1 # n\n/* c */"
        assertEquals(listOf("1" to scheme.number, "# n" to scheme.comment), marks("run.py", text))
        assertEquals(listOf("1" to scheme.number, "/* c */" to scheme.comment), marks("Run.java", text))
        assertEquals(emptyList<Any>(), marks("notes.txt", text))
    }

    @Test
    fun escapedQuoteStaysInStringAndUnclosedStringEndsAtLine() {
        assertEquals(
            listOf("'it\\'s" to scheme.string, "return" to scheme.keyword),
            marks("a.sh", "'it\\'s\nreturn"),
        )
    }
}
