/*
 * Groups one onboarding page's text and icon, visible only within this file.
 */
package digital.vmstudio.code.ui.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardingPage(
    val title: String,
    val subtitle: String,
    val description: String,
    val icon: ImageVector
)
