/*
 * Binds the project repository interface to its Room-backed singleton.
 */
package digital.vmstudio.code.core.project.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.project.DefaultProjectRepository
import digital.vmstudio.code.core.project.ProjectRepository

@Module
@InstallIn(SingletonComponent::class)
abstract class ProjectModule {
    @Binds
    abstract fun bindProjectRepository(impl: DefaultProjectRepository): ProjectRepository
}
