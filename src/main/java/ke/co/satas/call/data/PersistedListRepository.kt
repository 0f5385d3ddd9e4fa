/*
 * Base for process-wide list caches. A subclass passes a preferences file name and a Gson Type for
 * the whole List<T>, since erased generics give Gson no element class, and builds its mutators
 * from load and save. Both of these write state, so screens observe state while mutators always
 * start from disk.
 */
package ke.co.satas.call.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.lang.reflect.Type

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide cache of a list, exposed as a [StateFlow].
 *
 * Persisted in SharedPreferences file [pref] as JSON of [type] so the list survives app restarts.
 */
abstract class PersistedListRepository<T>(private val pref: String, private val type: Type) {

    private val gson = Gson()
    /**
     * Starts empty; nothing is read from disk until the first load.
     */
    private val _state = MutableStateFlow<List<T>>(emptyList())
    val state: StateFlow<List<T>> = _state.asStateFlow()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(pref, Context.MODE_PRIVATE)

    /**
     * Always overwrites state from disk, so each mutator starts from the stored list. Unparseable
     * JSON yields an empty list.
     */
    fun load(ctx: Context): List<T> {
        val raw = prefs(ctx).getString(KEY_LIST, null) ?: run {
            _state.value = emptyList()
            return emptyList()
        }
        return try {
            // A blank stored string makes fromJson return null.
            val parsed = gson.fromJson<List<T>>(raw, type) ?: emptyList()
            _state.value = parsed
            parsed
        } catch (_: Exception) {
            _state.value = emptyList()
            emptyList()
        }
    }

    protected fun save(ctx: Context, list: List<T>) {
        // apply() writes in the background, but state updates immediately.
        prefs(ctx).edit().putString(KEY_LIST, gson.toJson(list)).apply()
        // apply() updates the in-memory preferences at once, so a load right after this save
        // already sees the new list.
        _state.value = list
    }

    private companion object {
        const val KEY_LIST = "list"
    }
}
