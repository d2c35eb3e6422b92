/*
 * State of a transfer: ACTIVE while bytes move, then COMPLETED or FAILED; INTERRUPTED when the
 * app stopped mid-transfer.
 */
package digital.vmstudio.code.core.database.entity

enum class TransferStatus { ACTIVE, COMPLETED, FAILED, INTERRUPTED }
