/*
 * Holds the string form of the BindsModule map key. lazyClassKeyName must equal AuthViewModel's
 * fully qualified name, and keepFieldType keeps that type referenced.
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
public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "digital.vmstudio.code.ui.auth.AuthViewModel";
}
