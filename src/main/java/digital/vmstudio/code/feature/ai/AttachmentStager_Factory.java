/*
 * Dagger factory for AttachmentStager. get resolves the Android Context, the remote file system
 * and a coroutine dispatcher, in that order, then passes them to newInstance, which calls the
 * constructor. No instance is cached, so scoping is decided by the component.
 */
package digital.vmstudio.code.feature.ai;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;

import kotlinx.coroutines.CoroutineDispatcher;

public final class AttachmentStager_Factory implements Factory<AttachmentStager> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteFileSystem> remoteFileSystemProvider;

  /**
   * The dispatcher is injected rather than fixed in code, so the threads the stager works on are
   * chosen by whichever binding supplies CoroutineDispatcher.
   */
  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  private AttachmentStager_Factory(Provider<Context> contextProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.remoteFileSystemProvider = remoteFileSystemProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public AttachmentStager get() {
    // All three providers are read on every call, so each new stager gets the values the providers
    // return at that moment.
    return newInstance(contextProvider.get(), remoteFileSystemProvider.get(), ioDispatcherProvider.get());
  }

  public static AttachmentStager_Factory create(Provider<Context> contextProvider,
      Provider<RemoteFileSystem> remoteFileSystemProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new AttachmentStager_Factory(contextProvider, remoteFileSystemProvider, ioDispatcherProvider);
  }

  public static AttachmentStager newInstance(Context context, RemoteFileSystem remoteFileSystem,
      CoroutineDispatcher ioDispatcher) {
    return new AttachmentStager(context, remoteFileSystem, ioDispatcher);
  }
}
