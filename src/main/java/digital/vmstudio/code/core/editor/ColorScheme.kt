/*
 * The colours the syntax highlighter gives each kind of token, in a dark and a light variant to
 * match the app's theme.
 */
package digital.vmstudio.code.core.editor

import androidx.compose.ui.graphics.Color

data class ColorScheme(
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
) {
    companion object {
        val DARK = ColorScheme(
            keyword = Color(0xFFCC7832),
            string = Color(0xFF6A8759),
            comment = Color(0xFF808080),
            number = Color(0xFF6897BB),
        )
        val LIGHT = ColorScheme(
            keyword = Color(0xFF0033B3),
            string = Color(0xFF067D17),
            comment = Color(0xFF8C8C8C),
            number = Color(0xFF1750EB),
        )
    }
}
