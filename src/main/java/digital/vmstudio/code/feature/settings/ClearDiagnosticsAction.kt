/*
 * A no-argument callback that clears diagnostics through the settings view model.
 */
package digital.vmstudio.code.feature.settings

private class ClearDiagnosticsAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearDiagnostics()
    }
}
