/*
 * Stores announcements through PersistedListRepository in the preferences file "announcements".
 * Every mutator loads the stored list, rebuilds it and saves it, which also republishes state.
 */
package ke.co.satas.call.data

import android.content.Context

import com.google.gson.reflect.TypeToken

/**
 * Process-wide cache of the announcements, kept as [PersistedListRepository] keeps it.
 */
object AnnouncementsRepository : PersistedListRepository<Announcement>(
    "announcements", object : TypeToken<List<Announcement>>() {}.type,
) {

    /** Insert or update a single announcement. */
    fun upsert(ctx: Context, a: Announcement) {
        // Dropping any row with the same id first means upsert never leaves duplicates.
        val cur = load(ctx).filterNot { it.id == a.id }
        // An existing id is moved to the front rather than kept in place.
        save(ctx, listOf(a) + cur)   // inserted at the front
    }

    /** Replace the list with the server's, keeping pushed ones the server list lacks. */
    fun replaceAll(ctx: Context, server: List<Announcement>) {
        // Preserve local "read" state for ids we've already marked read locally.
        val local = load(ctx).associateBy { it.id }
        // Read only ever turns on here.
        val merged = server.map { s ->
            val l = local[s.id]
            // Example: id 7, read locally but arriving with read=false from the server, stays
            // read; a server value of read=true is kept as it is.
            if (l != null && l.read && !s.read) s.copy(read = true) else s
        }
        // Announcements missing from the server list (pushed ones) stay, in front.
        val serverIds = server.map { it.id }.toSet()
        // Example: local ids [1, 2, 5] and server ids [1, 3] give [2, 5, 1, 3].
        save(ctx, local.values.filterNot { it.id in serverIds } + merged)
    }

    fun markRead(ctx: Context, id: Long) {
        val list = load(ctx).map {
            if (it.id == id) it.copy(read = true) else it
        }
        save(ctx, list)
    }
}
