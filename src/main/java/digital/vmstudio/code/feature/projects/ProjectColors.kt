/*
 * Maps project colour choices and storage categories to Compose colours. The selectable palette
 * and hex parsing come from VmColorPalette, and fixed brand colours are picked by remote path.
 */
package digital.vmstudio.code.feature.projects

import androidx.compose.ui.graphics.Color

import digital.vmstudio.code.core.ui.theme.VmColorPalette

object ProjectColors {
    val Palette: List<ProjectColorOption> =
        VmColorPalette.accents.map { ProjectColorOption(it.hex, it.name) }

    fun parseColor(hex: String?, fallbackSeed: String = "", defaultFallbackHex: String? = null): Color =
        VmColorPalette.parseHexColor(hex, fallbackSeed, defaultFallbackHex)

    val BrandGitHub = Color(0xFF8957E5)

    val BrandVPS = Color(0xFF10B981)

    val BrandVMHub = Color(0xFF0284C7)

    val BrandLocal = Color(0xFFF59E0B)

    val BrandDrive = Color(0xFF2563EB)

    /**
     * The checks run in order, so "/github/drive/x" gets BrandGitHub, and a local path containing
     * "Drive" gets BrandDrive rather than BrandLocal.
     */
    fun colorForCategory(remotePath: String, isLocal: Boolean): Color {
        return when {
            remotePath.startsWith("/github/") -> BrandGitHub
            remotePath.startsWith("/vmhub/") -> BrandVMHub
            remotePath.contains("drive", ignoreCase = true) -> BrandDrive 
            isLocal -> BrandLocal
            else -> BrandVPS
        }
    }
}
