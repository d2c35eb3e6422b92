/*
 * Groups one poll's runs into newly finished, newly blocked and still running, plus a failure
 * flag.
 */
package digital.vmstudio.code.core.ai.background

/**
 * The watcher's reconciled view of one poll.
 *
 * @property unreachable true when the poll failed.
 */
data class WatchResult(
    val newlyFinished: List<BackgroundRun>,
    val newlyBlocked: List<BackgroundRun>,
    val stillRunning: List<BackgroundRun>,
    val unreachable: Boolean = false,
) {
    /**
     * Only still-running runs count as work; blocked ones do not.
     */
    val hasWork: Boolean get() = stillRunning.isNotEmpty()
    val hasAnnouncements: Boolean get() = newlyFinished.isNotEmpty() || newlyBlocked.isNotEmpty()
}
