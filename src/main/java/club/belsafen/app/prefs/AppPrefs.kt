/*
 * Holds one process-wide wrapper around the private SharedPreferences file named app, built by
 * init, which App.onCreate calls at start. Calling getInstance before init throws, since the
 * lateinit field is still unset then.
 */
package club.belsafen.app.prefs

import android.content.Context
import android.content.SharedPreferences

/** The app's own settings and session values, kept in SharedPreferences. */
class AppPrefs private constructor(private val prefs: SharedPreferences) {
    companion object {
        private lateinit var instance: AppPrefs

        fun init(context: Context) {
            instance = AppPrefs(context.getSharedPreferences("app", Context.MODE_PRIVATE))
        }

        fun getInstance() = instance
    }

    /**
     * The Elvis fallback keeps the result non-null even if the platform call yields null.
     */
    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue

    fun getLong(key: String, defValue: Long) = prefs.getLong(key, defValue)

    /** Writes at once, before returning. */
    fun putStringNow(key: String, value: String) = prefs.edit().putString(key, value).commit()

    fun putLongNow(key: String, value: Long) = prefs.edit().putLong(key, value).commit()
}
