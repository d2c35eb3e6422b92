/*
 * Maps an index to contentType(items[index]); an out-of-range index throws.
 */
package digital.vmstudio.code.feature.ai

class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
