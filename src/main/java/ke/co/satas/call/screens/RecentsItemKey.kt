package ke.co.satas.call.screens

/**
 * Turns an item-based key function into an index-based lookup; keys come from items[i].
 */
internal class RecentsItemKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
