package ke.co.satas.call.screens

/**
 * A content-type function that ignores its item and always returns null.
 */
internal object RecentsNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
