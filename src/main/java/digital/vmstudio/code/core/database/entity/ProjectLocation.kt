/*
 * Where a project's files live: on the phone, on a server over SSH, or behind a connector.
 */
package digital.vmstudio.code.core.database.entity

enum class ProjectLocation { LOCAL, REMOTE_SSH, CONNECTOR }
