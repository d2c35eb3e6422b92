/*
 * Supplies ActivityDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.ActivityDao;

public final class DatabaseModule_ProvideActivityDaoFactory implements Factory<ActivityDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideActivityDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ActivityDao get() {
    return provideActivityDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideActivityDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideActivityDaoFactory(dbProvider);
  }

  public static ActivityDao provideActivityDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideActivityDao(db));
  }
}
