/*
 * Builds CommandApprovalViewModel from a single CommandApprovalGate provider: get() fetches the
 * gate and passes it through newInstance to the constructor. create() wraps a provider in a new
 * factory.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ssh.command.CommandApprovalGate;

public final class CommandApprovalViewModel_Factory implements Factory<CommandApprovalViewModel> {
  private final Provider<CommandApprovalGate> approvalGateProvider;

  private CommandApprovalViewModel_Factory(
      Provider<CommandApprovalGate> approvalGateProvider) {
    this.approvalGateProvider = approvalGateProvider;
  }

  @Override
  public CommandApprovalViewModel get() {
    // The gate is requested anew on every call, so each view model gets whatever instance the
    // provider returns at that moment.
    return newInstance(approvalGateProvider.get());
  }

  public static CommandApprovalViewModel_Factory create(
      Provider<CommandApprovalGate> approvalGateProvider) {
    return new CommandApprovalViewModel_Factory(approvalGateProvider);
  }

  public static CommandApprovalViewModel newInstance(CommandApprovalGate approvalGate) {
    return new CommandApprovalViewModel(approvalGate);
  }
}
