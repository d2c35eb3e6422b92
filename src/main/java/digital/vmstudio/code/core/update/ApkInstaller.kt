/*
 * Hands an APK to the system package installer through the app's FileProvider. While the app may
 * not install packages, it opens that setting instead and reports why nothing was installed.
 */
package digital.vmstudio.code.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.result.VmResult
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ApkInstaller @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    suspend fun install(apk: File): VmResult<Unit> {
        if (!apk.isFile) return VmResult.Failure(VmError.FileSystem("The APK is missing", path = apk.path))
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return VmResult.Failure(
                VmError.Validation("Installing apps is not allowed yet", "Allow installs from this app, then install again."),
            )
        }
        return try {
            val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            VmResult.Success(Unit)
        } catch (e: RuntimeException) {
            // A file outside the provider's folders, or no installer to open it.
            VmResult.Failure(VmError.Unexpected("Could not open the package installer", e.message, e))
        }
    }

    private companion object {
        /** As declared for androidx.core's FileProvider in the manifest. */
        const val FILE_PROVIDER_AUTHORITY = "digital.vmstudio.code.fileprovider"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
