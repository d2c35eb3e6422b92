package digital.vmstudio.code.feature.ai

import digital.vmstudio.code.core.common.error.VmError

/**
 * Immutable model for the HTML preview bottom sheet.
 */
data class HtmlPreviewUiState(
    val mode: PreviewMode = PreviewMode.FILE,
    val path: String = "",
    val htmlContent: String? = null,
    // Live URL mode
    val liveUrl: String = "",
    val selectedPort: Int = 3000,
    val availablePorts: List<Int> = listOf(3000, 5173, 8080, 8000, 4200, 8888),
    val serverHost: String = "localhost",
    // Shared
    val isLoading: Boolean = false,
    val error: VmError? = null,
    val isMobileView: Boolean = true,
)
