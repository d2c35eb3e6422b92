/*
 * Holds one Docker container's name, image, status text and running flag.
 */
package digital.vmstudio.code.feature.servers

data class DockerContainerInfo(
    val name: String,
    val image: String,
    val status: String,
    val isRunning: Boolean,
)
