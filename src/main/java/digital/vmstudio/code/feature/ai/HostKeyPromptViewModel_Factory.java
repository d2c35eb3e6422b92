/*
 * Dagger factory for HostKeyPromptViewModel, whose only dependency is the SSH connection manager.
 * get resolves that manager and passes it to newInstance, which calls the constructor. The factory
 * caches nothing.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ssh.connection.SshConnectionManager;

public final class HostKeyPromptViewModel_Factory implements Factory<HostKeyPromptViewModel> {
  private final Provider<SshConnectionManager> connectionManagerProvider;

  private HostKeyPromptViewModel_Factory(
      Provider<SshConnectionManager> connectionManagerProvider) {
    this.connectionManagerProvider = connectionManagerProvider;
  }

  @Override
  public HostKeyPromptViewModel get() {
    // The provider is read on every call, so whether all view models share one connection manager
    // depends on how that binding is scoped, not on this factory.
    return newInstance(connectionManagerProvider.get());
  }

  public static HostKeyPromptViewModel_Factory create(
      Provider<SshConnectionManager> connectionManagerProvider) {
    return new HostKeyPromptViewModel_Factory(connectionManagerProvider);
  }

  public static HostKeyPromptViewModel newInstance(SshConnectionManager connectionManager) {
    return new HostKeyPromptViewModel(connectionManager);
  }
}
