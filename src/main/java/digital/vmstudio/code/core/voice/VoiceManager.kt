/*
 * Defines the wake phrase as a shared constant string.
 */
package digital.vmstudio.code.core.voice

const val WAKE_WORD = "hey vm studio"
