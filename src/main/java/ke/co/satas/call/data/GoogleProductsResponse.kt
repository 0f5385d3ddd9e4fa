/*
 * Product list response whose fields default to disabled and an empty list.
 */
package ke.co.satas.call.data

data class GoogleProductsResponse(
    val enabled: Boolean = false,
    val products: List<GoogleProduct> = emptyList(),
)
