/*
 * Binds the SSH layer's interfaces to their singletons: servers, host keys, connections, the
 * command guard and its approval gate.
 */
package digital.vmstudio.code.core.ssh.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.ssh.command.CommandApprovalGate
import digital.vmstudio.code.core.ssh.command.CommandGuard
import digital.vmstudio.code.core.ssh.command.DefaultCommandApprovalGate
import digital.vmstudio.code.core.ssh.command.DefaultCommandGuard
import digital.vmstudio.code.core.ssh.connection.DefaultSshConnectionManager
import digital.vmstudio.code.core.ssh.connection.SshConnectionManager
import digital.vmstudio.code.core.ssh.host.DefaultHostKeyRepository
import digital.vmstudio.code.core.ssh.host.HostKeyRepository
import digital.vmstudio.code.core.ssh.repository.DefaultServerRepository
import digital.vmstudio.code.core.ssh.repository.ServerRepository

@Module
@InstallIn(SingletonComponent::class)
abstract class SshModule {
    @Binds
    abstract fun bindServerRepository(impl: DefaultServerRepository): ServerRepository

    @Binds
    abstract fun bindHostKeyRepository(impl: DefaultHostKeyRepository): HostKeyRepository

    @Binds
    abstract fun bindSshConnectionManager(impl: DefaultSshConnectionManager): SshConnectionManager

    @Binds
    abstract fun bindCommandGuard(impl: DefaultCommandGuard): CommandGuard

    @Binds
    abstract fun bindCommandApprovalGate(impl: DefaultCommandApprovalGate): CommandApprovalGate
}
