/*
 * Supplies the same class-name string as the key for MainViewModel's true-valued entry in the lazy
 * map.
 */
package digital.vmstudio.code;

/**
 * Key holder for the lazily keyed map binding of {@link MainViewModel}.
 */
public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.MainViewModel"; // fullyQualifiedClassName
}
