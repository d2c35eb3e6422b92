/*
 * One row of the Drive browser: a folder opens in the browser, a file opens on Drive's web page,
 * and a failure to open it shows as the screen's message.
 */
package digital.vmstudio.code.feature.files

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun DriveFileItem(file: DriveFileRow, viewModel: DriveFilesViewModel, context: Context) {
    ListItem(
        headlineContent = { Text(file.name) },
        leadingContent = { Icon(if (file.folder) Icons.Default.Folder else Icons.Default.Description, null) },
        modifier = Modifier.clickable {
            if (file.folder) {
                viewModel.openFolder(file)
            } else {
                try {
                    val page = Uri.parse("https://drive.google.com/file/d/${file.id}/view")
                    context.startActivity(Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (missing: ActivityNotFoundException) {
                    viewModel.showMessage("No app can open ${file.name}")
                }
            }
        },
    )
}
