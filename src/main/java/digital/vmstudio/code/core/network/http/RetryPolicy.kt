/*
 * How often VmHttpClient tries a request: maxAttempts in all, waiting a doubling backoff between
 * tries. Only transport failures and 5xx/429 answers are tried again.
 */
package digital.vmstudio.code.core.network.http

data class RetryPolicy(
    val maxAttempts: Int = 3,
    val initialBackoffMillis: Long = 500L,
) {
    companion object {
        val NONE = RetryPolicy(maxAttempts = 1)
    }
}
