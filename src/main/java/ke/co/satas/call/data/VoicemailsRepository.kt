package ke.co.satas.call.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide cache of the user's voicemails, exposed as a [StateFlow].
 *
 * Persisted in SharedPreferences as JSON so the list survives app restarts.
 */
object VoicemailsRepository {

    private const val PREF = "voicemails"
    private const val KEY_LIST = "list"

    private val gson = Gson()
    private val _state = MutableStateFlow<List<Voicemail>>(emptyList())
    val state: StateFlow<List<Voicemail>> = _state.asStateFlow()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Always overwrites state from disk, so each mutator starts from the stored list. Unparseable
     * JSON yields an empty list.
     */
    fun load(ctx: Context): List<Voicemail> {
        val raw = prefs(ctx).getString(KEY_LIST, null) ?: run {
            _state.value = emptyList()
            return emptyList()
        }
        return try {
            val t = object : TypeToken<List<Voicemail>>() {}.type
            // A blank stored string makes fromJson return null.
            val parsed = gson.fromJson<List<Voicemail>>(raw, t) ?: emptyList()
            _state.value = parsed
            parsed
        } catch (_: Exception) {
            _state.value = emptyList()
            emptyList()
        }
    }

    private fun save(ctx: Context, list: List<Voicemail>) {
        // apply() writes in the background, but state updates immediately.
        prefs(ctx).edit().putString(KEY_LIST, gson.toJson(list)).apply()
        _state.value = list
    }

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
