/*
 * Hilt entry point that exposes the singleton VoiceManager outside constructor injection.
 */
package digital.vmstudio.code.core.voice

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface VoiceManagerEntryPoint {
    fun voiceManager(): VoiceManager
}
