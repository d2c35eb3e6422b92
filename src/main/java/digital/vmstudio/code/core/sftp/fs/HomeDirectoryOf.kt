/*
 * Finds an SFTP session's home directory by canonicalizing "." and normalising the result through
 * RemotePath.
 */
package digital.vmstudio.code.core.sftp.fs

import digital.vmstudio.code.core.sftp.model.RemotePath
import net.schmizz.sshj.sftp.SFTPClient

internal fun homeDirectoryOf(sftp: SFTPClient): String = RemotePath.normalise(sftp.canonicalize("."))
