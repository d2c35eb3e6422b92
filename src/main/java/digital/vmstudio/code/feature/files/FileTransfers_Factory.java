/*
 * Builds FileTransfers objects from an Android Context, a RemoteFileSystem and a
 * CoroutineDispatcher. The factory is obtained through create and keeps the three providers. Each
 * get() call reads every provider once and forwards the values to newInstance, which calls the
 * constructor. Callers that already hold the three dependencies can use newInstance directly.
 */
package digital.vmstudio.code.feature.files;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;

import kotlinx.coroutines.CoroutineDispatcher;

public final class FileTransfers_Factory implements Factory<FileTransfers> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private FileTransfers_Factory(Provider<Context> contextProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public FileTransfers get() {
    // A new FileTransfers is built on every call, and this factory caches nothing. The dispatcher
    // is whatever the injected CoroutineDispatcher binding resolves to.
    return newInstance(contextProvider.get(), remoteFileSystemProvider.get(), ioDispatcherProvider.get());
  }

  public static FileTransfers_Factory create(Provider<Context> contextProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new FileTransfers_Factory(contextProvider, remoteFileSystemProvider, ioDispatcherProvider);
  }

  public static FileTransfers newInstance(Context context, RemoteFileSystem remoteFileSystem,
      CoroutineDispatcher ioDispatcher) {
    return new FileTransfers(context, remoteFileSystem, ioDispatcher);
  }
}
