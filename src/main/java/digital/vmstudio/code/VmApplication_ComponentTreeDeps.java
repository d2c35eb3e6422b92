/*
 * Empty class with no members, state or behavior of its own.
 */
package digital.vmstudio.code;

public final class VmApplication_ComponentTreeDeps {
}
