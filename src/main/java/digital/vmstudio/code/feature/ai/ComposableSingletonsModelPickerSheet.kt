/*
 * Supplies fixed composable pieces for a model picker: a small bolt badge, a sync icon, a search
 * label, and search and clear icons. Each is an object property, so each lambda is created once
 * and shared, and none holds state of its own.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

public object `ComposableSingletons$ModelPickerSheetKt` {
  /**
   * Fixed at 16 dp, and the null description leaves it out of accessibility announcements as
   * decorative.
   */
  internal val `lambda$785688384`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Bolt, contentDescription = null, modifier = Modifier.size(16.dp))
  }

  internal val `lambda$542476114`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Refresh, contentDescription = "Sync models now")
  }

  internal val `lambda$_1790368787`: @Composable () -> Unit = {
      Text(text = "Search models")
  }

  /**
   * The null description marks this icon as decorative, and the nearby Search models text carries
   * the meaning.
   */
  internal val `lambda$190793292`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val `lambda$415290291`: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Clear search")
  }
}
