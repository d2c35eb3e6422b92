/*
 * Supplies TransferDao: get() resolves the database from its provider and hands it to
 * DatabaseModule's provider method, rejecting a null result with an exception.
 */
package digital.vmstudio.code.core.database.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import digital.vmstudio.code.core.database.VmDatabase;
import digital.vmstudio.code.core.database.dao.TransferDao;

public final class DatabaseModule_ProvideTransferDaoFactory implements Factory<TransferDao> {
  private final Provider<VmDatabase> dbProvider;

  private DatabaseModule_ProvideTransferDaoFactory(Provider<VmDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TransferDao get() {
    return provideTransferDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTransferDaoFactory create(Provider<VmDatabase> dbProvider) {
    return new DatabaseModule_ProvideTransferDaoFactory(dbProvider);
  }

  public static TransferDao provideTransferDao(VmDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTransferDao(db));
  }
}
