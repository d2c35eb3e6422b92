/*
 * The update package's Hilt module. Its classes are built from their @Inject constructors, so it
 * provides nothing of its own.
 */
package digital.vmstudio.code.core.update.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object UpdateModule
