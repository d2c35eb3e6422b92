package digital.vmstudio.code.core.ai.model

/**
 * An image attachment: base64 bytes plus their MIME type.
 */
data class ImageAttachment(val mediaType: String, val base64Data: String)
