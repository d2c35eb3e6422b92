/*
 * Key holder for the KeyModule entry. Its lazyClassKeyName must match the BindsModule holder's
 * string so both entries resolve to AuthViewModel.
 */
package digital.vmstudio.code.ui.auth;

/**
 * A class to hold {@link androidx.lifecycle.ViewModel} keys for use in Hilt ViewModel @{@link
 * dagger.multibindings.IntoMap}s.
 */
@SuppressWarnings({
    "unused",
    "cast"
})
public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.ui.auth.AuthViewModel";
}
