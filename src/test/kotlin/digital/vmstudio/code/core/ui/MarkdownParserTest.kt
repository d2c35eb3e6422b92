/*
 * Checks that MarkdownParser.parse turns text into MarkdownBlock values with inline MarkdownSpan
 * runs. The tests cover headings, bullets, nesting, tables, links, code, and the cases where
 * marker characters must stay literal. The first test feeds one document holding one block of each
 * kind and compares the whole list.
 */
package digital.vmstudio.code.core.ui

import digital.vmstudio.code.core.ui.markdown.MarkdownBlock
import digital.vmstudio.code.core.ui.markdown.MarkdownParser
import digital.vmstudio.code.core.ui.markdown.MarkdownSpan
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test
    fun parsesHeadingListTableCodeAndLink() {
        val markdown = """
            ## Deploy **now**
            - see [docs](https://example.org/d)
              2. nested_step
            | Host | Port |
            |------|-----:|
            | web | `22` |
            ```bash
            echo "*not italic*"
            ```
        """.trimIndent()

        assertEquals(
            listOf(
                MarkdownBlock.Heading(2, listOf(MarkdownSpan("Deploy "), MarkdownSpan("now", bold = true))),
                MarkdownBlock.BulletItem(0, null, listOf(MarkdownSpan("see "), MarkdownSpan("docs", url = "https://example.org/d"))),
                MarkdownBlock.BulletItem(1, "2.", listOf(MarkdownSpan("nested_step"))),
                MarkdownBlock.Table(
                    header = listOf(listOf(MarkdownSpan("Host")), listOf(MarkdownSpan("Port"))),
                    rows = listOf(listOf(listOf(MarkdownSpan("web")), listOf(MarkdownSpan("22", code = true)))),
                ),
                MarkdownBlock.CodeBlock("bash", "echo \"*not italic*\""),
            ),
            MarkdownParser.parse(markdown),
        )
    }

    @Test
    fun unclosedFenceAndLoneMarkersStayText() {
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph(listOf(MarkdownSpan("2 * 3 and snake_case_name"))),
                MarkdownBlock.CodeBlock(null, "still streaming"),
            ),
            MarkdownParser.parse("2 * 3 and snake_case_name\n\n```\nstill streaming"),
        )
    }
}
