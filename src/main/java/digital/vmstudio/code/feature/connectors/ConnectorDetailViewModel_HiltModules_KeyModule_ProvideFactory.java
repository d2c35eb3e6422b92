/*
 * Exposes KeyModule's constant true as a Dagger Factory; get boxes the result of provide.
 */
package digital.vmstudio.code.feature.connectors;

import dagger.internal.Factory;

public final class ConnectorDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConnectorDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created when InstanceHolder is first initialized, so repeated
    // create calls allocate nothing.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConnectorDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ConnectorDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConnectorDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
