package digital.vmstudio.code.core.common.version

/**
 * Supplies the running app's human-readable version name.
 */
interface AppVersionProvider {
    /** The installed app's version name. */
    val versionName: String
}
