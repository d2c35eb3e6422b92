package digital.vmstudio.code.core.ai.omniroute

/** An accepted image job: the gateway and credential it was submitted with, and its status path. */
data class PendingImageJob(
    val gateway: String,
    val credentialId: String,
    val statusPath: String,
)
