/*
 * The accent colours users can give chats and projects, and hex parsing for stored colours. A
 * colour that does not parse falls back to the fallback hex, then to an accent picked by the seed,
 * so one seed always gets the same accent.
 */
package digital.vmstudio.code.core.ui.theme

import androidx.compose.ui.graphics.Color

data class VmAccent(
    val hex: String,
    val name: String,
)

object VmColorPalette {
    val accents: List<VmAccent> = listOf(
        VmAccent("#6366F1", "Indigo"),
        VmAccent("#3B82F6", "Blue"),
        VmAccent("#14B8A6", "Teal"),
        VmAccent("#22C55E", "Green"),
        VmAccent("#F59E0B", "Amber"),
        VmAccent("#F97316", "Orange"),
        VmAccent("#EF4444", "Red"),
        VmAccent("#EC4899", "Pink"),
        VmAccent("#A855F7", "Purple"),
    )

    fun parseHexColor(hex: String?, seed: String = "", fallbackHex: String? = null): Color =
        tryParseHexOrNull(hex)
            ?: tryParseHexOrNull(fallbackHex)
            ?: tryParseHexOrNull(accents[Math.floorMod(seed.hashCode(), accents.size)].hex)!!

    /** Reads "#RRGGBB" or "#AARRGGBB" (the "#" is optional); anything else gives null. */
    fun tryParseHexOrNull(hex: String?): Color? {
        val digits = hex?.trim()?.removePrefix("#") ?: return null
        if (!digits.all { Character.digit(it, 16) >= 0 }) return null
        val value = digits.toLongOrNull(16) ?: return null
        return when (digits.length) {
            6 -> Color(0xFF000000 or value)
            8 -> Color(value)
            else -> null
        }
    }
}
