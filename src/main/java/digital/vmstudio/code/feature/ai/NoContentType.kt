/*
 * Returns null for any input, so every item shares one content type.
 */
package digital.vmstudio.code.feature.ai

object NoContentType : (Any?) -> Any? {
    override fun invoke(unused: Any?): Any? = null
}
