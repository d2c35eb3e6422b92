/*
 * Wraps one observable text value for the AI composer, starting from the given text.
 */
package digital.vmstudio.code.feature.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holder for the AI composer's text while it is being typed, backed by
 * Compose snapshot state so readers observe changes to the text.
 */
class ComposerTextState(initialText: String = "") {
    /**
     * Writes notify Compose readers, and reads during composition subscribe to later changes.
     */
    var text by mutableStateOf(initialText)
}
