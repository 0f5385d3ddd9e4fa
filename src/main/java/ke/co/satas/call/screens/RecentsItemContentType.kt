package ke.co.satas.call.screens

/**
 * Turns an item-based content-type function into an index-based lookup over items.
 */
internal class RecentsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
