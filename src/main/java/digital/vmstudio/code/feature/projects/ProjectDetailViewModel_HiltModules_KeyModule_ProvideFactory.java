/*
 * Supplies the KeyModule flag as a Factory<Boolean>: get and provide both delegate to
 * KeyModule.provide, which always returns true, and create hands out one shared instance instead
 * of building a new factory.
 */
package digital.vmstudio.code.feature.projects;

import dagger.internal.Factory;

public final class ProjectDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProjectDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProjectDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single instance until create first touches it, relying on
   * JVM class initialization to run that setup once.
   */
  private static final class InstanceHolder {
    static final ProjectDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProjectDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
