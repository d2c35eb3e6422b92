/*
 * The base Hilt generates for VmApplication: it owns the singleton component, built from
 * DaggerVmApplication_HiltComponents_SingletonC on first use, and injects the application's fields
 * before onCreate runs.
 */
package digital.vmstudio.code;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_VmApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set once hiltInternalInject has run, so a second call does not inject again.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // ApplicationContextModule hands this application to the component as its application
      // context.
      return DaggerVmApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_VmApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate. VmApplication.onCreate calls super first, so its
    // injected fields are set before its own code uses them.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // The flag is set before injecting. unsafeCast assumes this instance is a VmApplication.
      injected = true;
      ((VmApplication_GeneratedInjector) generatedComponent()).injectVmApplication(UnsafeCasts.<VmApplication>unsafeCast(this));
    }
  }
}
