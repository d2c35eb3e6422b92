/*
 * Lists the AI backend kinds; OMNIROUTE is currently the only one.
 */
package digital.vmstudio.code.core.ai.provider

enum class AiProviderKind { OMNIROUTE }
