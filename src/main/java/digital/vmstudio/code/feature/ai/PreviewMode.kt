/*
 * Whether the HTML preview shows a file's text or a port URL.
 */
package digital.vmstudio.code.feature.ai

enum class PreviewMode { FILE, PORT }
