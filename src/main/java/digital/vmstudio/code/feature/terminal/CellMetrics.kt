package digital.vmstudio.code.feature.terminal

/**
 * Size of one terminal character cell, plus the offset of the text baseline within it.
 */
internal data class CellMetrics(
    val width: Float,
    val height: Float,
    val baselineOffset: Float,
)
