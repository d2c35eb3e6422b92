package digital.vmstudio.code.feature.diff

/** One rendered diff line: an addition, a removal or context. */
data class DiffLine(
    val type: DiffLineType,
    val text: String,
)
