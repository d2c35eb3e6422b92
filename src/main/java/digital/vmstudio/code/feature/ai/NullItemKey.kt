/*
 * A key function that returns null for every item, whatever it is given.
 */
package digital.vmstudio.code.feature.ai

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
