/*
 * Announcement list reply: total and unread counts, plus the announcements in data.
 */
package ke.co.satas.call.data

data class AnnouncementsListResponse(
    val total: Int = 0,
    val unread: Int = 0,
    val data: List<Announcement> = emptyList(),
)
