package digital.vmstudio.code.feature.diff

/** Per-file accept/reject state. */
enum class DiffStatus { Pending, Accepted, Rejected }
