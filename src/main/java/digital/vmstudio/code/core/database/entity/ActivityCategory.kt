/*
 * What part of the app an activity log entry is about.
 */
package digital.vmstudio.code.core.database.entity

enum class ActivityCategory {
    SERVER,
    PROJECT,
    AI,
    AGENT,
    GIT,
    TRANSFER,
    FILE,
    TERMINAL,
    CONNECTOR,
    SECURITY,
    ERROR,
}
