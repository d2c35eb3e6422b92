/*
 * Pairs a title and output text with a success flag.
 */
package digital.vmstudio.code.feature.servers

data class LaptopActionResult(
    val title: String,
    val output: String,
    val isSuccess: Boolean,
)
