/*
 * Describes a reusable prompt entry with its display text, category, icon and accent color; tags
 * default to an empty list.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class CodeRecipe(
    val id: String,
    val title: String,
    val description: String,
    val prompt: String,
    val category: String,
    val icon: ImageVector,
    val accentColor: Color,
    val tags: List<String> = emptyList(),
)
