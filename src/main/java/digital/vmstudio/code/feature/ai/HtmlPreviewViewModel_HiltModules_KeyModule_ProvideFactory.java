/*
 * Supplies the constant true from HtmlPreviewViewModel_HiltModules.KeyModule as a Dagger Factory,
 * boxing it to Boolean in get.
 */
package digital.vmstudio.code.feature.ai;

import dagger.internal.Factory;

public final class HtmlPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HtmlPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same instance, which is built once when InstanceHolder is first
    // initialized on the first create call.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HtmlPreviewViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final HtmlPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HtmlPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
