/* Stand-in for the VPN core's listener of its settings. */
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceChanged(store: PreferenceDataStore, key: String)
}
