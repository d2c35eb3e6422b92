/*
 * Wraps KeyModule.provide as a Factory of Boolean and shares a single instance of that factory.
 */
package digital.vmstudio.code.feature.files;

import dagger.internal.Factory;

public final class DriveFilesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DriveFilesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DriveFilesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on the first create() call, so the shared instance is
   * built lazily and only once.
   */
  private static final class InstanceHolder {
    static final DriveFilesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DriveFilesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
