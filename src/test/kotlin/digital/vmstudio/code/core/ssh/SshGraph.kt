/*
 * Builds the SSH stack by hand in the same way the Dagger component does, calling the generated
 * module factories for the dispatcher, database and DAOs. Data flows from the Room database and
 * the file credential store into the server repository. From there it goes into the connection
 * manager, together with its host-key repository. The command guard, the SFTP file system and the
 * terminal manager all sit on top of that one connection manager, and tests reach each layer
 * through the public properties.
 */
package digital.vmstudio.code.core.ssh

import android.content.Context
import digital.vmstudio.code.core.common.di.CoroutinesModule_ProvideIoDispatcherFactory
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideDatabaseFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideKnownHostKeyDaoFactory
import digital.vmstudio.code.core.database.di.DatabaseModule_ProvideServerDaoFactory
import digital.vmstudio.code.core.security.crypto.AndroidKeystoreCrypto
import digital.vmstudio.code.core.security.store.FileSecureCredentialStore
import digital.vmstudio.code.core.sftp.fs.PhoneShadowCache
import digital.vmstudio.code.core.sftp.fs.SftpRemoteFileSystem
import digital.vmstudio.code.core.ssh.command.DefaultCommandApprovalGate
import digital.vmstudio.code.core.ssh.command.DefaultCommandGuard
import digital.vmstudio.code.core.ssh.connection.DefaultSshConnectionManager
import digital.vmstudio.code.core.ssh.host.DefaultHostKeyRepository
import digital.vmstudio.code.core.ssh.repository.DefaultServerRepository
import digital.vmstudio.code.core.terminal.session.TerminalSessionManager
import digital.vmstudio.code.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SSH layer wired as the Dagger component wires it. */
class SshGraph(context: Context) {
    /**
     * Runs before every property initializer below because it comes first in the class body, so
     * the keystore stub is in place before the credential store is built.
     */
    init {
        AndroidKeyStoreStub.install()
    }

    private val io = CoroutinesModule_ProvideIoDispatcherFactory.provideIoDispatcher()
    /**
     * Exposed so tests can close the database after each run.
     */
    val db = DatabaseModule_ProvideDatabaseFactory.provideDatabase(context)
    val credentials = FileSecureCredentialStore(context, AndroidKeystoreCrypto(), io)
    val servers = DefaultServerRepository(DatabaseModule_ProvideServerDaoFactory.provideServerDao(db), credentials, io)
    val connections = DefaultSshConnectionManager(
        servers, credentials, DefaultHostKeyRepository(DatabaseModule_ProvideKnownHostKeyDaoFactory.provideKnownHostKeyDao(db), io), io,
    )
    val preferences = UserPreferencesRepository(context)
    /**
     * The guard and the test share this gate, which is how a test can see and answer the approval
     * requests the guard raises.
     */
    val approvals = DefaultCommandApprovalGate()
    val guard = DefaultCommandGuard(servers, connections, approvals, preferences)
    val files = SftpRemoteFileSystem(connections, context, io, PhoneShadowCache())
    /**
     * A SupervisorJob keeps one failing terminal coroutine from cancelling the others in this
     * scope.
     */
    val terminals = TerminalSessionManager(connections, CoroutineScope(SupervisorJob() + Dispatchers.Default), io)
}
