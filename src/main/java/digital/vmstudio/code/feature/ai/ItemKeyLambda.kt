/*
 * Turns a per-item key function into one that looks items up by list index.
 */
package digital.vmstudio.code.feature.ai

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
