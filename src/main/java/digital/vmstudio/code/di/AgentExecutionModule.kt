/*
 * Bridges the core keep-alive interfaces to Android services. Each singleton forwards start and
 * stop signals for agent runs and voice listening to the matching service's static helpers. It
 * uses the application context, so the binding outlives any screen.
 */
package digital.vmstudio.code.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.background.AgentRunService
import digital.vmstudio.code.background.VoiceListeningService
import digital.vmstudio.code.core.ai.background.AgentExecutionKeepAlive
import digital.vmstudio.code.core.voice.VoiceExecutionKeepAlive
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AgentExecutionModule {

    /**
     * One shared instance whose start and stop calls pass straight through with no counting, so
     * keeping them balanced is up to the callers of the interface.
     */
    @Provides
    @Singleton
    fun provideAgentExecutionKeepAlive(
        @ApplicationContext context: Context,
    ): AgentExecutionKeepAlive = object : AgentExecutionKeepAlive {
        override fun onExecutionStarted() {
            AgentRunService.startExecution(context)
        }

        override fun onExecutionStopped() {
            AgentRunService.stopExecution(context)
        }
    }

    /**
     * Same pass-through shape as the agent binding, aimed at the voice listening service.
     */
    @Provides
    @Singleton
    fun provideVoiceExecutionKeepAlive(
        @ApplicationContext context: Context,
    ): VoiceExecutionKeepAlive = object : VoiceExecutionKeepAlive {
        override fun onListeningStarted() {
            VoiceListeningService.start(context)
        }

        override fun onListeningStopped() {
            VoiceListeningService.stop(context)
        }
    }
}
