/*
 * Turns a per-item content-type function into one that looks items up by list index.
 */
package digital.vmstudio.code.feature.ai

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
