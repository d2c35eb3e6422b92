/*
 * Opens a sign-in page in the user's browser. When no app can open it, onError gets a message
 * instead.
 */
package digital.vmstudio.code.core.ui.component

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun openOAuthBrowser(context: Context, url: String, onError: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        onError("No browser is available to open the sign-in page.")
    }
}
