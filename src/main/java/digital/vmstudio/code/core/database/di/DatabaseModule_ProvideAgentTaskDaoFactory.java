/*
 * Supplies AgentTaskDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.AgentTaskDao;

public final class DatabaseModule_ProvideAgentTaskDaoFactory implements Factory<AgentTaskDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideAgentTaskDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AgentTaskDao get() {
    return provideAgentTaskDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideAgentTaskDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideAgentTaskDaoFactory(dbProvider);
  }

  public static AgentTaskDao provideAgentTaskDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAgentTaskDao(db));
  }
}
