/*
 * Holds the string form of the BindsModule map key. lazyClassKeyName must equal
 * ActivityViewModel's fully qualified name, and keepFieldType keeps that type referenced here.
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
public final class ActivityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ActivityViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.ui.activity.ActivityViewModel";
}
