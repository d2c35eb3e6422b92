/*
 * A secret held as characters that can be wiped once used. The text exists as a String only
 * inside useAsString. registerForRedaction has the log redactor mask its value from then on.
 */
package digital.vmstudio.code.core.security.model

import digital.vmstudio.code.core.common.log.SecretRedactor

class Secret private constructor(private val chars: CharArray) {
    fun <R> useAsString(block: (String) -> R): R = block(String(chars))

    fun wipe() = chars.fill('\u0000')

    fun registerForRedaction(): Secret = apply { useAsString(SecretRedactor::register) }

    override fun toString(): String = "Secret(***)"

    companion object {
        fun of(value: String): Secret = Secret(value.toCharArray())
    }
}
