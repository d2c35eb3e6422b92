package digital.vmstudio.code.core.ai.background

/**
 * Kind of an agent background run; [UNKNOWN] when the reported kind is missing or unrecognised.
 */
enum class BackgroundRunKind { INTERACTIVE, BACKGROUND, UNKNOWN }
