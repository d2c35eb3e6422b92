/*
 * Binds core.common's interfaces to their singletons: connectivity and the preferences source.
 */
package digital.vmstudio.code.core.common.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.common.net.ConnectivityNetworkMonitor
import digital.vmstudio.code.core.common.net.NetworkMonitor
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.preferences.UserPreferencesSource

@Module
@InstallIn(SingletonComponent::class)
abstract class CommonModule {
    /**
     * Requests for NetworkMonitor receive ConnectivityNetworkMonitor.
     */
    @Binds
    abstract fun bindNetworkMonitor(impl: ConnectivityNetworkMonitor): NetworkMonitor

    /**
     * Requests for UserPreferencesSource receive UserPreferencesRepository.
     */
    @Binds
    abstract fun bindUserPreferencesSource(impl: UserPreferencesRepository): UserPreferencesSource
}
