package ke.co.satas.call.data

import android.content.Context

import com.google.gson.reflect.TypeToken

/**
 * Process-wide cache of the user's voicemails, kept as [PersistedListRepository] keeps it.
 */
object VoicemailsRepository : PersistedListRepository<Voicemail>(
    "voicemails", object : TypeToken<List<Voicemail>>() {}.type,
) {

    /** Insert or update a single voicemail. */
    fun upsert(ctx: Context, vm: Voicemail) {
        val cur = load(ctx).filterNot { it.id == vm.id }
        // An existing id is moved to the front rather than kept in place.
        save(ctx, listOf(vm) + cur)   // inserted at the front
    }

    /** Replace the full list with the given one. */
    fun replaceAll(ctx: Context, server: List<Voicemail>) {
        // Preserve local "read" state for ids we've already marked read locally.
        val local = load(ctx).associateBy { it.id }
        // Read only ever turns on here. Voicemails missing from the server list are dropped
        // locally.
        val merged = server.map { s ->
            val l = local[s.id]
            if (l != null && l.isRead && !s.isRead) s.copy(isRead = true) else s
        }
        save(ctx, merged)
    }

    fun markRead(ctx: Context, id: Long) {
        val list = load(ctx).map {
            if (it.id == id) it.copy(isRead = true) else it
        }
        save(ctx, list)
    }

    fun remove(ctx: Context, id: Long) {
        save(ctx, load(ctx).filterNot { it.id == id })
    }

    fun unreadCount(ctx: Context): Int =
        load(ctx).count { !it.isRead }
}
