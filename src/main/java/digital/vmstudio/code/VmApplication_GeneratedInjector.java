/*
 * Declares the call through which the dependency graph injects VmApplication.
 */
package digital.vmstudio.code;

/** Generated entry point for the top-level / application dependencies */
public interface VmApplication_GeneratedInjector {
  void injectVmApplication(VmApplication vmApplication);
}
