/*
 * Holds fixed composable content for the server detail screen as shared lambda values: a back
 * arrow icon, section headers, a restart icon and an empty Docker message. Each lambda captures no
 * state, so one instance serves every composition. The LazyItemScope values are for lazy list
 * items, and the ColumnScope value is for a column.
 */
package digital.vmstudio.code.feature.servers

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import digital.vmstudio.code.core.ui.component.VmCard
import digital.vmstudio.code.core.ui.component.VmSectionHeader

/**
 * FunctionName is suppressed because the member names are not camel case.
 */
@Suppress("FunctionName")
internal object `ComposableSingletons$ServerDetailScreenKt` {

  val `lambda$-654921396`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  val `lambda$-860255429`: @Composable LazyItemScope.() -> Unit = {
    VmSectionHeader(title = "Live Resource Telemetry")
  }

  val `lambda$-426262925`: @Composable LazyItemScope.() -> Unit = {
    VmSectionHeader(title = "System Details")
  }

  /**
   * The same empty-Docker message appears twice: here it is wrapped in VmCard as a list item, and
   * below it is bare text for use inside a column.
   */
  val `lambda$-1422819468`: @Composable LazyItemScope.() -> Unit = {
    VmCard { Text(text = "Docker is installed on this host, but no containers are currently found.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
  }

  val `lambda$-1245643606`: @Composable LazyItemScope.() -> Unit = {
    VmSectionHeader(title = "Actions")
  }

  /**
   * Tinted with the primary color, unlike the back arrow, which passes no tint.
   */
  val `lambda$1045111743`: @Composable () -> Unit = {
    Icon(Icons.Default.RestartAlt, contentDescription = "Restart container", tint = MaterialTheme.colorScheme.primary)
  }

  val `lambda$1316895858`: @Composable LazyItemScope.() -> Unit = {
    VmSectionHeader(title = "Laptop & Admin Controls")
  }

  val `lambda$-643729971`: @Composable ColumnScope.() -> Unit = {
    Text(text = "Docker is installed on this host, but no containers are currently found.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
