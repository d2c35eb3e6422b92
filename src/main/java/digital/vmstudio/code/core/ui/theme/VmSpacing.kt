/*
 * The app's spacing scale, read through VmTheme.spacing.
 */
package digital.vmstudio.code.core.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class VmSpacing(
    val xxs: Dp = 2.dp,
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 16.dp,
    val screenHorizontal: Dp = 16.dp,
)
