/*
 * Supplies ProjectDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.ProjectDao;

public final class DatabaseModule_ProvideProjectDaoFactory implements Factory<ProjectDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideProjectDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ProjectDao get() {
    return provideProjectDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideProjectDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideProjectDaoFactory(dbProvider);
  }

  public static ProjectDao provideProjectDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideProjectDao(db));
  }
}
