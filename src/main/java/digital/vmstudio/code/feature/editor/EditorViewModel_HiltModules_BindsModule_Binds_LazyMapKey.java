/*
 * Holds the class-name string for the BindsModule entry's EditorViewModel key; keepFieldType is
 * never assigned and only names the type.
 */
package digital.vmstudio.code.feature.editor;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class EditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static EditorViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.editor.EditorViewModel";
}
