/*
 * Wraps KeyModule's constant true for ConnectorsListViewModel in a Dagger Factory, boxing it to
 * Boolean in get.
 */
package digital.vmstudio.code.feature.connectors;

import dagger.internal.Factory;

public final class ConnectorsListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConnectorsListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Always returns the same object, built on the first access to InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConnectorsListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ConnectorsListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConnectorsListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
