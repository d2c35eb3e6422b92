/*
 * Dagger module that makes SftpRemoteFileSystem the single app-wide RemoteFileSystem, so injecting
 * the interface yields it.
 */
package digital.vmstudio.code.core.sftp.di

import dagger.Binds
import dagger.Module
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem
import digital.vmstudio.code.core.sftp.fs.SftpRemoteFileSystem
import javax.inject.Singleton

@Module
abstract class SftpModule {
    @Binds
    @Singleton
    abstract fun bindRemoteFileSystem(impl: SftpRemoteFileSystem): RemoteFileSystem
}
