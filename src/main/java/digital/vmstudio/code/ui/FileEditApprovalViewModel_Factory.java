/*
 * Builds FileEditApprovalViewModel from one FileEditApprovalGate provider: get() fetches the gate
 * and passes it through newInstance to the constructor. create() is the only way to obtain a
 * factory, since the constructor is private.
 */
package digital.vmstudio.code.ui;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.omniroute.agent.FileEditApprovalGate;

public final class FileEditApprovalViewModel_Factory implements Factory<FileEditApprovalViewModel> {
  private final Provider<FileEditApprovalGate> approvalGateProvider;

  private FileEditApprovalViewModel_Factory(
      Provider<FileEditApprovalGate> approvalGateProvider) {
    this.approvalGateProvider = approvalGateProvider;
  }

  @Override
  public FileEditApprovalViewModel get() {
    // The gate is fetched on each call, so every new view model gets the instance the provider
    // currently returns.
    return newInstance(approvalGateProvider.get());
  }

  public static FileEditApprovalViewModel_Factory create(
      Provider<FileEditApprovalGate> approvalGateProvider) {
    return new FileEditApprovalViewModel_Factory(approvalGateProvider);
  }

  public static FileEditApprovalViewModel newInstance(FileEditApprovalGate approvalGate) {
    return new FileEditApprovalViewModel(approvalGate);
  }
}
