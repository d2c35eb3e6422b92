/*
 * Supplies FileCacheDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.FileCacheDao;

public final class DatabaseModule_ProvideFileCacheDaoFactory implements Factory<FileCacheDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideFileCacheDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public FileCacheDao get() {
    return provideFileCacheDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideFileCacheDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideFileCacheDaoFactory(dbProvider);
  }

  public static FileCacheDao provideFileCacheDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideFileCacheDao(db));
  }
}
