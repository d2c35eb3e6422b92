/*
 * The base Hilt generates for AgentRunService: it injects the service's fields from the app's component
 * when the service is created.
 */
package digital.vmstudio.code.background;

import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * AgentRunService extends this abstract base. It creates its component manager lazily and injects
 * the service once.
 */
public abstract class Hilt_AgentRunService extends android.app.Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injects before super.onCreate, so watcher and notifications are set before onStartCommand
    // can run.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // volatile plus a second check inside the lock, so concurrent callers get one manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before injecting. unsafeCast assumes this instance is an AgentRunService.
      injected = true;
      ((AgentRunService_GeneratedInjector) this.generatedComponent()).injectAgentRunService(UnsafeCasts.<AgentRunService>unsafeCast(this));
    }
  }
}
