/*
 * Renders MarkdownText in a Robolectric activity, finds the code block's copy button in the
 * Compose semantics tree, clicks it and reads the clipboard. composeRoot finds the Compose host
 * view under the window's decor view, and nodes flattens its semantics tree. The main looper is
 * idled after setting content and again after the click, so composition and the click's effects
 * finish before the next step.
 */
package digital.vmstudio.code.core.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import digital.vmstudio.code.core.ui.markdown.MarkdownText
import digital.vmstudio.code.core.ui.theme.VmTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Drives Compose through its semantics tree (ui-test is not on the test class path). */
@RunWith(RobolectricTestRunner::class)
class MarkdownTextTest {
    /**
     * Searches child views depth first and returns the first view that implements ViewRootForTest,
     * or null if there is none.
     */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Returns the node followed by all its descendants, depth first.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    @Test
    fun copyButtonPutsRawCodeOnClipboard() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            VmTheme { MarkdownText("Run this:\n\n```kotlin\nval answer = 42 // \"x\"\n```") }
        }
        // Runs pending main-thread work so the content is composed before its semantics are read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = composeRoot(activity.window.decorView) ?: error("no compose root")
        // single fails unless exactly one node has the "Copy code" description and a click action.
        val copy = nodes(root.semanticsOwner.rootSemanticsNode).single {
            it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Copy code") &&
                it.config.contains(SemanticsActions.OnClick)
        }
        copy.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()

        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds only the code, with no fence or language line and the quotes intact.
        assertEquals("val answer = 42 // \"x\"", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
