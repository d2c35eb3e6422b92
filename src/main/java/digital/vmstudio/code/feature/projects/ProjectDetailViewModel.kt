package digital.vmstudio.code.feature.projects

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.sftp.fs.TransferEvent

fun safeApkDisplayName(name: String): String {
    require(name.lowercase().endsWith(".apk")) { "Invalid APK filename: $name" }
    require('/' !in name && '\\' !in name && ".." !in name) { "Invalid APK filename: $name" }
    return name
}

/** Maps a download transfer event to a typed error, or null on success. */
fun apkTransferFailure(event: TransferEvent?): VmError? = when (event) {
    is TransferEvent.Completed -> null
    is TransferEvent.Failed -> event.error
    else -> VmError.FileSystem(
        "Transfer did not complete successfully",
        "The APK download stream was interrupted before completion.",
    )
}
