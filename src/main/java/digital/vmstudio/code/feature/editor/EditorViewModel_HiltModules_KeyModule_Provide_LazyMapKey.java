/*
 * Holds the same string as the BindsModule key holder, used for the KeyModule entry so both maps
 * share one key.
 */
package digital.vmstudio.code.feature.editor;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class EditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static EditorViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.editor.EditorViewModel";
}
