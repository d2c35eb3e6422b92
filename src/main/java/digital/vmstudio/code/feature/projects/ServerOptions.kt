/*
 * Maps each Server to a ServerOption with its id, name and displayTarget, keeping list order; Java
 * callers find it in ServerOptionKt.
 */
@file:JvmName("ServerOptionKt")

package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.ssh.model.Server

fun List<Server>.toServerOptions(): List<ServerOption> =
    map { ServerOption(id = it.id, name = it.name, target = it.displayTarget) }
