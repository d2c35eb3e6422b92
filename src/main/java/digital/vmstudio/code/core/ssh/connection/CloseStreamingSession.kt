package digital.vmstudio.code.core.ssh.connection

import kotlin.jvm.internal.Ref
import net.schmizz.sshj.connection.channel.direct.Session

/** Close the session if one was opened, capturing any failure in the result. */
internal fun closeStreamingSession(session: Ref.ObjectRef<Session?>): Result<Unit?> =
    runCatching { session.element?.close() }
