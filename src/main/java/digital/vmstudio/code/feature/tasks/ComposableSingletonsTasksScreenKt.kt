/*
 * Holds fixed composable lambdas for the tasks screen's icon and text slots. None of them captures
 * outside values, so each one can be a single shared instance. Colours are read from
 * MaterialTheme.colorScheme when each lambda composes, so tints follow the active theme.
 */
package digital.vmstudio.code.feature.tasks

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the tasks screen. */
internal object `ComposableSingletons$TasksScreenKt` {
  /**
   * Emits nothing when composed.
   */
  internal val `lambda$-1439040116`: @Composable () -> Unit = {
  }

  internal val `lambda$2079479306`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
  }

  /**
   * The tint comes from the error-container palette of the current theme.
   */
  internal val `lambda$1023782191`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Dismiss",
      tint = MaterialTheme.colorScheme.onErrorContainer,
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed directly as a lazy list item body.
   */
  internal val `lambda$-881590420`: @Composable LazyItemScope.() -> Unit = {
    Text("No due tasks")
  }

  /**
   * At 18.dp this is smaller than the 20.dp icons below.
   */
  internal val `lambda$-1416279862`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.AutoAwesome,
      contentDescription = "Solve with AI",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  internal val `lambda$-635536355`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.AutoAwesome,
      contentDescription = "Open transcript",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * The tint matches the transcript icon above.
   */
  internal val `lambda$-2119495803`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DeleteOutline,
      contentDescription = "Delete task record",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
