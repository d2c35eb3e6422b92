/*
 * Tells Dagger which concrete classes satisfy the security interfaces, so consumers inject
 * KeystoreCrypto and SecureCredentialStore without naming the Android keystore or file-backed
 * implementations.
 */
package digital.vmstudio.code.core.security.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.crypto.KeystoreCrypto
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class SecurityModule {

    /**
     * Singleton scope gives every consumer in the component one shared crypto instance.
     */
    @Binds
    @Singleton
    abstract fun bindKeystoreCrypto(impl: AndroidKeystoreCrypto): KeystoreCrypto

    /**
     * Scoped the same way, so all callers share a single store instance.
     */
    @Binds
    @Singleton
    abstract fun bindSecureCredentialStore(impl: FileSecureCredentialStore): SecureCredentialStore
}
