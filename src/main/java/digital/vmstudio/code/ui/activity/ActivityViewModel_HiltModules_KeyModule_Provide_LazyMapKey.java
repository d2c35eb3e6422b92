/*
 * Key holder for the KeyModule entry. Its lazyClassKeyName must match the BindsModule holder's
 * string so both map entries resolve to ActivityViewModel.
 */
package digital.vmstudio.code.ui.activity;

/**
 * A class to hold {@link androidx.lifecycle.ViewModel} keys for use in Hilt ViewModel @{@link
 * dagger.multibindings.IntoMap}s.
 */
@SuppressWarnings({
    "unused",
    "cast"
})
public final class ActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ActivityViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.ui.activity.ActivityViewModel";
}
