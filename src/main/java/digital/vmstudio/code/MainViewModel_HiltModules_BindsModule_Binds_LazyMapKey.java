/*
 * Supplies the class-name string that keys MainViewModel's ViewModel binding in the lazily keyed
 * map.
 */
package digital.vmstudio.code;

/**
 * Key holder for the lazily keyed map binding of {@link MainViewModel}.
 */
public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.MainViewModel"; // fullyQualifiedClassName
}
