/*
 * Binds GitService to the command-guarded git of CommandGitService.
 */
package digital.vmstudio.code.core.git.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import digital.vmstudio.code.core.git.CommandGitService
import digital.vmstudio.code.core.git.GitService

/**
 * Installed in SingletonComponent, so this binding serves the whole app.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class GitModule {
    @Binds
    abstract fun bindGitService(impl: CommandGitService): GitService
}
