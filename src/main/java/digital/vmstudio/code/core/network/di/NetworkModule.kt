/*
 * Provides the shared OkHttp client, the app's Json settings, and the X-Server client and its
 * certificate pin store.
 */
package digital.vmstudio.code.core.network.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.network.json.vmLenientJson
import digital.vmstudio.code.core.network.xserver.XServerClient
import digital.vmstudio.code.core.network.xserver.XServerTrustStore
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Singleton-scoped Hilt module. Each provider's result is made once for the app component and
 * shared. The X-Server client gets the same Json that provideJson returns, and the trust store
 * gets the application Context.
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * The read timeout limits the wait between received bytes, not the whole response, so a slow
     * stream survives as long as data keeps arriving every 120 s.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideJson(): Json = vmLenientJson

    @Provides
    @Singleton
    fun provideXServerClient(json: Json): XServerClient = XServerClient(json)

    @Provides
    @Singleton
    fun provideXServerTrustStore(@ApplicationContext context: Context): XServerTrustStore = XServerTrustStore(context)
}
