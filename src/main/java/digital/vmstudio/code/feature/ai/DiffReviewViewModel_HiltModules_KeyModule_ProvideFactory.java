/*
 * Factory<Boolean> for KeyModule.provide. Because it holds no state, every create call returns one
 * shared instance, and both get and provide delegate to the module method, which always returns
 * true.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class DiffReviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DiffReviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DiffReviewViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder class only once, on the first create call, so even concurrent
   * first calls all see the same INSTANCE.
   */
  private static final class InstanceHolder {
    static final DiffReviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DiffReviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
