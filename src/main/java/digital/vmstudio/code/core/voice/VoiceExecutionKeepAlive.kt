/*
 * Hooks notified when voice listening begins and when it ends.
 */
package digital.vmstudio.code.core.voice

interface VoiceExecutionKeepAlive {
    fun onListeningStarted()
    fun onListeningStopped()
}
