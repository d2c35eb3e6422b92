/*
 * Supplies KnownHostKeyDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.KnownHostKeyDao;

public final class DatabaseModule_ProvideKnownHostKeyDaoFactory implements Factory<KnownHostKeyDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideKnownHostKeyDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public KnownHostKeyDao get() {
    return provideKnownHostKeyDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideKnownHostKeyDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideKnownHostKeyDaoFactory(dbProvider);
  }

  public static KnownHostKeyDao provideKnownHostKeyDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideKnownHostKeyDao(db));
  }
}
