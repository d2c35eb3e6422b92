/*
 * The outside service a connector row is an account of.
 */
package digital.vmstudio.code.core.database.entity

enum class ConnectorType { GOOGLE_DRIVE, GITHUB, GITLAB, BITBUCKET, DROPBOX, ONEDRIVE, CUSTOM }
