/*
 * Wraps a list of voicemails with its total and unread counts; an absent list defaults to empty.
 */
package ke.co.satas.call.data

data class VoicemailsListResponse(
    val total: Int = 0,
    val unread: Int = 0,
    val data: List<Voicemail> = emptyList(),
)
