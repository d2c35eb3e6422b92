package digital.vmstudio.code.feature.ai

/**
 * Binds [HtmlPreviewViewModel.toggleMobileView] as a `() -> Unit` callback.
 */
internal fun toggleMobileViewCallback(viewModel: HtmlPreviewViewModel): () -> Unit =
    viewModel::toggleMobileView
