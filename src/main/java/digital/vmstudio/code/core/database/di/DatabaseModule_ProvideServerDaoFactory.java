/*
 * Supplies ServerDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.ServerDao;

public final class DatabaseModule_ProvideServerDaoFactory implements Factory<ServerDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideServerDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ServerDao get() {
    return provideServerDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideServerDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideServerDaoFactory(dbProvider);
  }

  public static ServerDao provideServerDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideServerDao(db));
  }
}
