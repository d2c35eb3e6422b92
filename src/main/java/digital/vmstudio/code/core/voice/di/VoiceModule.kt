/*
 * The voice package's Hilt module. VoiceManager and VoiceWakeLockManager are built through their
 * @Inject constructors and the keep-alive comes from AgentExecutionModule, so it binds nothing.
 */
package digital.vmstudio.code.core.voice.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object VoiceModule
