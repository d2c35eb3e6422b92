/*
 * Supplies fixed composable content for a file preview screen: refresh, open-in-browser and close
 * icons plus a title text. Each value is a stateless lambda created once with the object, so
 * callers can pass the same instance on every recomposition.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object `ComposableSingletons$HtmlPreviewSheetKt` {
  /**
   * The tint reads the theme's onSurfaceVariant when it composes, so it follows whichever color
   * scheme is active.
   */
  internal val `lambda$_1949028983`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh",
          tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Uses the theme's primary color, which sets it apart from the muted refresh icon.
   */
  internal val `lambda$1100326061`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.OpenInBrowser, contentDescription = "Open in browser",
          tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * No tint is given, so Icon uses its default content color.
   */
  internal val `lambda$1947225546`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Close")
  }

  internal val `lambda$1563385814`: @Composable () -> Unit = {
      Text(text = "File Preview")
  }
}
