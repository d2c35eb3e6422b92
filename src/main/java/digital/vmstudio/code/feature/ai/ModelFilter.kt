/*
 * Filter choices for the model list: SMART, FREE or ALL.
 */
package digital.vmstudio.code.feature.ai

enum class ModelFilter {
    SMART,
    FREE,
    ALL
}
