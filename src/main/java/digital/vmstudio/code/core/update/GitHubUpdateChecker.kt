/*
 * Looks up the app's releases on GitHub and takes the newest one of the chosen release channel
 * (stable releases only, or pre-releases too). When it is newer than the installed version, its
 * APK asset becomes an UpdateInfo; otherwise the app is up to date.
 */
package digital.vmstudio.code.core.update

import digital.vmstudio.code.core.common.error.VmError
import digital.vmstudio.code.core.common.preferences.ReleaseChannel
import digital.vmstudio.code.core.common.preferences.UserPreferencesRepository
import digital.vmstudio.code.core.common.result.VmResult
import digital.vmstudio.code.core.common.version.AppVersionProvider
import digital.vmstudio.code.core.network.http.RetryPolicy
import digital.vmstudio.code.core.network.http.VmHttpClient
import digital.vmstudio.code.core.security.store.SecureCredentialStore
import digital.vmstudio.code.core.update.model.GitHubReleaseAsset
import digital.vmstudio.code.core.update.model.UpdateInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * check reads the preferences once and builds one request to the releases endpoint, adding the
 * stored token when one can be read. It runs the request without retries, decodes the list and
 * keeps the first release that is not a draft and fits the channel. isNewer compares that
 * release's tag with the installed versionName. Only a newer release that has an .apk asset
 * becomes UpdateInfo. An HTTP failure, an unreadable list or a missing APK comes back as a
 * VmResult.Failure.
 */
@Singleton
class GitHubUpdateChecker @Inject constructor(
    private val httpClient: VmHttpClient,
    private val json: Json,
    private val appVersion: AppVersionProvider,
    private val preferences: UserPreferencesRepository,
    private val credentialStore: SecureCredentialStore,
) {
    /** The newer release, or null when the installed version is current. */
    suspend fun check(): VmResult<UpdateInfo?> {
        // first() takes the current preferences once, so a later change of channel or token counts
        // only from the next check.
        val prefs = preferences.preferences.first()
        val request = Request.Builder()
            .url(RELEASES_URL)
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
        // A signed-in account's token lifts the anonymous rate limit.
        prefs.githubTokenCredentialId?.let { credentialStore.read(it) }?.let { token ->
            if (token is VmResult.Success) {
                // A token read that fails is skipped and the request goes out without
                // Authorization; a read token is trimmed and wiped right after it is put in the
                // header.
                request.header("Authorization", "Bearer " + token.value.useAsString { it.trim() })
                token.value.wipe()
            }
        }
        // Any failure from the HTTP client is returned unchanged.
        val body = when (val response = httpClient.execute(request.build(), RetryPolicy.NONE)) {
            is VmResult.Failure -> return response
            is VmResult.Success -> response.value
        }
        val releases = try {
            json.decodeFromString<List<Release>>(body)
        } catch (e: SerializationException) {
            // Malformed JSON or a missing tag_name ends here as a network failure instead of an
            // exception.
            return VmResult.Failure(VmError.Network("GitHub returned an unreadable release list", e.message, e))
        }
        // The first match in the returned order wins. Example: [draft 0.26.0, pre-release
        // 0.26.0-rc1, 0.25.0] gives 0.25.0 on the stable channel and 0.26.0-rc1 on PRE_RELEASE.
        val release = releases.firstOrNull { !it.draft && (!it.prerelease || prefs.releaseChannel == ReleaseChannel.PRE_RELEASE) }
        // No matching release, or one equal to or older than the installed version, counts as up
        // to date rather than as an error.
        if (release == null || !isNewer(release.tagName, appVersion.versionName)) return VmResult.Success(null)
        // A newer release whose assets hold no file ending in ".apk" (any case) is a failure, so
        // it is not mistaken for being up to date.
        val apk = release.assets.firstOrNull { it.name.endsWith(".apk", ignoreCase = true) }
            ?: return VmResult.Failure(VmError.NotFound("Release ${release.tagName} has no APK to install"))
        // A leading "v" is dropped from the shown version, and blank release notes become null.
        return VmResult.Success(
            UpdateInfo(
                versionName = release.tagName.removePrefix("v"),
                releaseNotes = release.body?.takeIf { it.isNotBlank() },
                htmlUrl = release.htmlUrl,
                apkDownloadUrl = apk.browserDownloadUrl,
                apkAssetName = apk.name,
            ),
        )
    }

    /**
     * Only the fields read here are declared; absent optional ones take these defaults, but
     * tag_name has none, so a release without it fails decoding.
     */
    @Serializable
    private data class Release(
        @SerialName("tag_name") val tagName: String,
        val body: String? = null,
        @SerialName("html_url") val htmlUrl: String = "",
        val draft: Boolean = false,
        val prerelease: Boolean = false,
        val assets: List<GitHubReleaseAsset> = emptyList(),
    )

    private companion object {
        /** The app's own repository; its releases carry the signed APKs. */
        const val RELEASES_URL = "https://api.github.com/repos/example/vmstudio-code/releases"

        /** Compares dotted numbers: "v0.25.0" is newer than "0.24.3"; "0.25.0" is newer than "0.25.0-rc2", which is newer than "0.25.0-rc1". */
        fun isNewer(tag: String, installed: String): Boolean {
            // Only the part before the first "-" is compared as numbers, and a part that is not a
            // number counts as 0, so "v1.x.3-rc1" reads as [1, 0, 3].
            fun numbers(version: String) = version.removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            val candidate = numbers(tag)
            val current = numbers(installed)
            // Missing parts count as 0, so "1.2" equals "1.2.0"; the first part that differs
            // decides.
            for (i in 0 until maxOf(candidate.size, current.size)) {
                val difference = candidate.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
                if (difference != 0) return difference > 0
            }
            // Numbers tie, so the suffix after the first "-" decides: "v0.25.0-rc2" gives "rc2",
            // and no "-" gives "".
            val candidateSuffix = tag.substringAfter('-', "")
            val currentSuffix = installed.substringAfter('-', "")
            // A plain release beats a suffixed one with the same numbers; two plain ones are equal
            // and so not newer; a suffixed candidate is never newer than a plain install.
            if (candidateSuffix.isEmpty() || currentSuffix.isEmpty()) return candidateSuffix.isEmpty() && currentSuffix.isNotEmpty()
            // Suffix letters compare alphabetically first: "beta1" against "alpha3" compares
            // "beta" with "alpha" and is newer.
            val label = candidateSuffix.filterNot(Char::isDigit).compareTo(currentSuffix.filterNot(Char::isDigit))
            if (label != 0) return label > 0
            // Same letters: the digits read as one number, so "rc10" beats "rc9"; equal suffixes
            // are not newer.
            return (candidateSuffix.filter(Char::isDigit).toIntOrNull() ?: 0) > (currentSuffix.filter(Char::isDigit).toIntOrNull() ?: 0)
        }
    }
}
