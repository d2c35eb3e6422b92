/*
 * How a server login is proven: a password or a private key.
 */
package digital.vmstudio.code.core.database.entity

enum class SshAuthMethod { PASSWORD, PRIVATE_KEY }
