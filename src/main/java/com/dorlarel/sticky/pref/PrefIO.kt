/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, plus a seeding
 * routine for first use. Each accessor fetches the preferences again from the given Context, so
 * PrefIO holds no state of its own. The setters write through apply(), so the new value can be
 * read back at once while the disk write happens in the background. createData is meant to run
 * before the background type and the two count limits are read, so that those keys exist with
 * defaults.
 */
package com.dorlarel.sticky.pref

import android.content.Context

import androidx.preference.PreferenceManager

import com.dorlarel.sticky.R

object PrefIO {
    /** 背景のタイプ */
    enum class BackgroundType(val number: Int) {
        TRANSPARENT(0),
        WHITE(1),
        BLACK(2);

        companion object {
            fun getBackgroundType(number: Int) : BackgroundType {
                // Any stored number with no matching entry, such as 5, falls back to WHITE.
                return values().firstOrNull { it.number == number } ?: WHITE
            }
        }
    }


    /** Sticky が保持する履歴の数 */
    const val HISTORY_COUNT_MAX = 30

    /** 付箋として過去に使われた履歴が保持する履歴の数 */
    const val PAST_STICKIES_COUNT_MAX = 200


    /** 設定の初期化をします */
    fun createData(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // This runs if any one of the three keys is missing, and then it rewrites all three. For
        // example, if only the background type is absent, a saved history count is still reset to
        // 30.
        if (!sharedPreferences.contains(context.getString(R.string.preference_key_background_type))
            || !sharedPreferences.contains(context.getString(R.string.preference_key_max_history_count))
            || !sharedPreferences.contains(context.getString(R.string.preference_key_max_past_stickies_count))
        ) {
            // The older dark-theme boolean decides the starting background: true gives BLACK and
            // false gives WHITE. When that key is absent, the background is WHITE.
            if (sharedPreferences.contains(context.getString(R.string.preference_key_dark_theme))) {
                val isDarkMode = getBoolean(
                    context,
                    context.getString(R.string.preference_key_dark_theme),
                    false
                )
                if (isDarkMode) {
                    // ダークテーマの設定を背景タイプに引き継ぐ
                    setInteger(
                        context,
                        context.getString(R.string.preference_key_background_type),
                        BackgroundType.BLACK.number
                    )
                } else {
                    setInteger(
                        context,
                        context.getString(R.string.preference_key_background_type),
                        BackgroundType.WHITE.number
                    )
                }
            } else {
                setInteger(
                    context,
                    context.getString(R.string.preference_key_background_type),
                    BackgroundType.WHITE.number
                )
            }

            // The count limits start at the constants above: 30 for history and 200 for past
            // stickies.
            setInteger(
                context,
                context.getString(R.string.preference_key_max_history_count),
                HISTORY_COUNT_MAX
            )

            setInteger(
                context,
                context.getString(R.string.preference_key_max_past_stickies_count),
                PAST_STICKIES_COUNT_MAX
            )
        }
    }


    fun getBoolean(context: Context, key: String, defValue: Boolean) : Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        return sharedPreferences.getBoolean(key, defValue)
    }


    fun getInteger(context: Context, key: String, defValue: Int) : Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        return sharedPreferences.getInt(key, defValue)
    }


    fun getLong(context: Context, key: String, defValue: Long) : Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        return sharedPreferences.getLong(key, defValue)
    }


    fun getString(context: Context, key: String, defValue: String) : String {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // The elvis turns a null result into an empty string, so callers always get a non-null
        // String.
        return sharedPreferences.getString(key, defValue) ?: ""
    }


    fun getStringValues(context: Context, key: String) : Array<String> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // A null default separates an absent key from a stored set. An absent key yields a
        // zero-length array.
        val set = sharedPreferences.getStringSet(key, null)
        if (set != null) {
            var index = 0
            val array = Array(set.size) { "" }
            // Elements are copied in the set's own iteration order.
            set.forEach {
                array[index++] = it
            }
            return array
        }

        return Array(0) { "" }
    }


    fun setBoolean(context: Context, key: String, value: Boolean) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        // apply() updates the in-memory values right away and writes them to disk asynchronously,
        // so no write error reaches the caller.
        editor.apply()
    }


    fun setInteger(context: Context, key: String, value: Int) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }


    fun setLong(context: Context, key: String, value: Long) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }


    fun setString(context: Context, key: String, value: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    /**
     * The given set replaces the whole stored set under the key. It is not merged with the old
     * one.
     */
    fun setStringValues(context: Context, key: String, set: Set<String>) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()
        editor.putStringSet(key, set)
        editor.apply()
    }
}
