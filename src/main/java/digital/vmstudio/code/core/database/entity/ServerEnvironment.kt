/*
 * The environment a server or project belongs to; PRODUCTION asks for more care with commands.
 */
package digital.vmstudio.code.core.database.entity

enum class ServerEnvironment { PRODUCTION, STAGING, DEVELOPMENT, LOCAL, BUSINESS, UNSPECIFIED }
