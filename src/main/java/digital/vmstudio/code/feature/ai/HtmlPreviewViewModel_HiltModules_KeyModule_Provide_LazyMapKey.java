/*
 * Holds HtmlPreviewViewModel's fully qualified class name as a string key; keepFieldType is never
 * assigned here and only carries the type.
 */
package digital.vmstudio.code.feature.ai;

@SuppressWarnings({
    "unchecked",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class HtmlPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HtmlPreviewViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.feature.ai.HtmlPreviewViewModel";
}
