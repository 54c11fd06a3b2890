/*
 * Initializes AppPrefs, then Core, once per process before any activity is created.
 */
package club.belsafen.app

import android.app.Application
import club.belsafen.app.prefs.AppPrefs
import com.github.shadowsocks.preference.Core

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        Core.init(this)
    }
}
