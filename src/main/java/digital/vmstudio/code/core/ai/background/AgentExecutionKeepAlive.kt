/*
 * Keeps the app alive while agent runs are active (the foreground service behind it).
 */
package digital.vmstudio.code.core.ai.background

interface AgentExecutionKeepAlive {
    fun onExecutionStarted()

    fun onExecutionStopped()
}
