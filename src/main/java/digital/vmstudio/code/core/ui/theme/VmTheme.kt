/*
 * The app theme: Material 3 light or dark colours chosen by ThemeMode (SYSTEM follows the
 * device), plus the values screens read through the VmTheme object: spacing, the extra colours
 * Material lacks (code surface, warning, success) and monospace code styles sized by the editor
 * and terminal font size settings.
 */
package digital.vmstudio.code.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

data class VmColors(
    val codeSurface: Color,
    val warning: Color,
    val warningContainer: Color,
    val onWarningContainer: Color,
    val success: Color,
)

data class VmCodeStyles(
    /** Code, paths and diffs, at the editor font size. */
    val mono: TextStyle,
    /** Terminal output, at the terminal font size. */
    val terminal: TextStyle,
)

private val LightVmColors = VmColors(
    codeSurface = Color(0xFFF1F3F6),
    warning = Color(0xFFB26A00),
    warningContainer = Color(0xFFFFE0B2),
    onWarningContainer = Color(0xFF4A2800),
    success = Color(0xFF2E7D32),
)

private val DarkVmColors = VmColors(
    codeSurface = Color(0xFF1B1E24),
    warning = Color(0xFFFFB74D),
    warningContainer = Color(0xFF5C3B00),
    onWarningContainer = Color(0xFFFFDDB3),
    success = Color(0xFF81C784),
)

private val LocalVmSpacing = staticCompositionLocalOf { VmSpacing() }
private val LocalVmColors = staticCompositionLocalOf { LightVmColors }
private val LocalVmCode = staticCompositionLocalOf {
    VmCodeStyles(
        mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
        terminal = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.5.sp),
    )
}

@Composable
fun VmTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    editorFontSizeSp: Float = 13f,
    terminalFontSizeSp: Float = 12.5f,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val code = remember(editorFontSizeSp, terminalFontSizeSp) {
        VmCodeStyles(
            mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = editorFontSizeSp.sp),
            terminal = TextStyle(fontFamily = FontFamily.Monospace, fontSize = terminalFontSizeSp.sp),
        )
    }
    CompositionLocalProvider(
        LocalVmColors provides if (dark) DarkVmColors else LightVmColors,
        LocalVmCode provides code,
    ) {
        MaterialTheme(
            colorScheme = if (dark) darkColorScheme() else lightColorScheme(),
            content = content,
        )
    }
}

object VmTheme {
    val spacing: VmSpacing
        @Composable @ReadOnlyComposable get() = LocalVmSpacing.current

    val colors: VmColors
        @Composable @ReadOnlyComposable get() = LocalVmColors.current

    val code: VmCodeStyles
        @Composable @ReadOnlyComposable get() = LocalVmCode.current
}
