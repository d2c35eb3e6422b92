/*
 * Builds ImageStudioViewModel instances for Dagger from four dependencies: the image client, the
 * project repository, the remote file system and an Android Context. create stores one provider
 * for each. get resolves all four on every call and hands them to newInstance, which invokes the
 * constructor in the same order. This class caches nothing, so sharing between instances depends
 * only on the providers' scoping.
 */
package digital.vmstudio.code.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import digital.vmstudio.code.core.ai.omniroute.OmniRouteImageClient;
import digital.vmstudio.code.core.project.ProjectRepository;
import digital.vmstudio.code.core.sftp.fs.RemoteFileSystem;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class ImageStudioViewModel_Factory implements Factory<ImageStudioViewModel> {
  private final Provider<OmniRouteImageClient> gatewayProvider;

  private final Provider<ProjectRepository> projectRepositoryProvider;

  private final Provider<RemoteFileSystem> fileSystemProvider;

  // The Context comes from whichever binding the graph supplies for that type. This class does not
  // choose between an application and an activity Context.
  private final Provider<Context> contextProvider;

  private ImageStudioViewModel_Factory(Provider<OmniRouteImageClient> gatewayProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<RemoteFileSystem> fileSystemProvider, Provider<Context> contextProvider) {
    this.gatewayProvider = gatewayProvider;
    this.projectRepositoryProvider = projectRepositoryProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageStudioViewModel get() {
    // Each call yields a new view model. The providers are read in constructor order.
    return newInstance(gatewayProvider.get(), projectRepositoryProvider.get(), fileSystemProvider.get(), contextProvider.get());
  }

  public static ImageStudioViewModel_Factory create(
      Provider<OmniRouteImageClient> gatewayProvider,
      Provider<ProjectRepository> projectRepositoryProvider,
      Provider<RemoteFileSystem> fileSystemProvider, Provider<Context> contextProvider) {
    return new ImageStudioViewModel_Factory(gatewayProvider, projectRepositoryProvider, fileSystemProvider, contextProvider);
  }

  // Builds the view model directly from dependencies that are already resolved.
  public static ImageStudioViewModel newInstance(OmniRouteImageClient gateway,
      ProjectRepository projectRepository, RemoteFileSystem fileSystem, Context context) {
    return new ImageStudioViewModel(gateway, projectRepository, fileSystem, context);
  }
}
