package ke.co.satas.call.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide cache of the announcements, exposed as a [StateFlow].
 *
 * Persisted in SharedPreferences as JSON so the list survives app restarts.
 */
object AnnouncementsRepository {

    private const val PREF = "announcements"
    private const val KEY_LIST = "list"

    private val gson = Gson()
    private val _state = MutableStateFlow<List<Announcement>>(emptyList())
    val state: StateFlow<List<Announcement>> = _state.asStateFlow()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Always overwrites state from disk, so each mutator starts from the stored list. Unparseable
     * JSON yields an empty list.
     */
    fun load(ctx: Context): List<Announcement> {
        val raw = prefs(ctx).getString(KEY_LIST, null) ?: run {
            _state.value = emptyList()
            return emptyList()
        }
        return try {
            val t = object : TypeToken<List<Announcement>>() {}.type
            // A blank stored string makes fromJson return null.
            val parsed = gson.fromJson<List<Announcement>>(raw, t) ?: emptyList()
            _state.value = parsed
            parsed
        } catch (_: Exception) {
            _state.value = emptyList()
            emptyList()
        }
    }

    private fun save(ctx: Context, list: List<Announcement>) {
        // apply() writes in the background, but state updates immediately.
        prefs(ctx).edit().putString(KEY_LIST, gson.toJson(list)).apply()
        _state.value = list
    }

    /** Insert or update a single announcement. */
    fun upsert(ctx: Context, a: Announcement) {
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
            if (l != null && l.read && !s.read) s.copy(read = true) else s
        }
        // Announcements missing from the server list (pushed ones) stay, in front.
        val serverIds = server.map { it.id }.toSet()
        save(ctx, local.values.filterNot { it.id in serverIds } + merged)
    }

    fun markRead(ctx: Context, id: Long) {
        val list = load(ctx).map {
            if (it.id == id) it.copy(read = true) else it
        }
        save(ctx, list)
    }
}
