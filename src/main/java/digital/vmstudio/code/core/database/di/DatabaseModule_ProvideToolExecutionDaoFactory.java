/*
 * Supplies ToolExecutionDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.ToolExecutionDao;

public final class DatabaseModule_ProvideToolExecutionDaoFactory implements Factory<ToolExecutionDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideToolExecutionDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ToolExecutionDao get() {
    return provideToolExecutionDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideToolExecutionDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideToolExecutionDaoFactory(dbProvider);
  }

  public static ToolExecutionDao provideToolExecutionDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideToolExecutionDao(db));
  }
}
