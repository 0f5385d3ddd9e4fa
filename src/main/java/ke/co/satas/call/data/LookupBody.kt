/*
 * Request body holding one identifier, serialised under the JSON key identifier.
 */
package ke.co.satas.call.data

data class LookupBody(val identifier: String)
