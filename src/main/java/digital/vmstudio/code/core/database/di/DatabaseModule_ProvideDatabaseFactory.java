/*
 * Supplies the single VmDatabase: get() resolves the application Context from its provider and
 * hands it to DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<VmDatabase> {
  private final Provider<Context> contextProvider;

  private DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VmDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  public static VmDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
