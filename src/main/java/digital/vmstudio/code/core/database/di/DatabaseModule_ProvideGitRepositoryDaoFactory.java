/*
 * Supplies GitRepositoryDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.GitRepositoryDao;

public final class DatabaseModule_ProvideGitRepositoryDaoFactory implements Factory<GitRepositoryDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideGitRepositoryDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GitRepositoryDao get() {
    return provideGitRepositoryDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGitRepositoryDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideGitRepositoryDaoFactory(dbProvider);
  }

  public static GitRepositoryDao provideGitRepositoryDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGitRepositoryDao(db));
  }
}
