/*
 * Adapts a plain back-navigation callback to a suspending function that takes a coroutine scope,
 * which it ignores.
 */
package digital.vmstudio.code.feature.editor

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that performs the editor's back navigation.
 */
internal class EditorNavigateBackAction(
    private val onNavigateBack: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /** Runs [onNavigateBack]. */
    override suspend fun invoke(scope: CoroutineScope) {
        onNavigateBack()
    }
}
