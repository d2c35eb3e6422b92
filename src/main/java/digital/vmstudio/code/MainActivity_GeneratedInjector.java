/*
 * Declares the call through which the dependency graph injects a MainActivity instance.
 */
package digital.vmstudio.code;

/** Generated entry point for activities. */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
