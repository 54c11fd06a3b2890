/*
 * Stand-in for the VPN core's hub: the application it runs in, and its service mode ("vpn" or
 * "proxy") kept in a PreferenceDataStore over SharedPreferences, whose changes reach the listeners.
 */
package com.github.shadowsocks.preference

import android.app.Application
import android.content.Context
import androidx.preference.PreferenceDataStore

object Core {
    lateinit var app: Application
        private set
    private lateinit var store: PreferenceDataStore
    val callbacks = Callbacks()

    fun init(app: Application) {
        this.app = app
        val prefs = app.getSharedPreferences("core", Context.MODE_PRIVATE)
        // Only the string methods are overridden, so under androidx's PreferenceDataStore defaults
        // the other getters return their default value and the other setters throw
        // UnsupportedOperationException.
        store = object : PreferenceDataStore() {
            override fun getString(key: String, defValue: String?) = prefs.getString(key, defValue)

            override fun putString(key: String, value: String?) {
                prefs.edit().putString(key, value).apply()
                callbacks.notify(this, key)
            }
        }
    }

    var serviceMode: String
        get() = store.getString("serviceMode", null) ?: "vpn"
        set(value) = store.putString("serviceMode", value)

    class Callbacks {
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        fun register(listener: OnPreferenceDataStoreChangeListener) {
            listeners += listener
        }

        fun unregister(listener: OnPreferenceDataStoreChangeListener) {
            listeners -= listener
        }

        fun notify(store: PreferenceDataStore, key: String) = listeners.toList().forEach { it.onPreferenceChanged(store, key) }
    }
}
