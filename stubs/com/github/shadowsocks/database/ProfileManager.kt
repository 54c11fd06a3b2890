/* Stand-in for the VPN core's profile store: profiles kept in SQLite, values as SQL parameters. */
package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.shadowsocks.preference.Core

object ProfileManager {
    private class Helper(val context: Context) : SQLiteOpenHelper(context, "profiles.db", null, 1) {
        /**
         * A plain SQLite table; the real store is a Room database.
         */
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE profile (id INTEGER PRIMARY KEY, host TEXT NOT NULL, url TEXT NOT NULL, username TEXT NOT NULL)")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private var helper: Helper? = null

    /** Opens the store of the running application, again once that is a new one. */
    fun ensureOpen() {
        if (helper?.context !== Core.app) {
            helper?.close()
            helper = Helper(Core.app)
        }
    }

    /**
     * Throws unless ensureOpen ran first; the real store needs no such call.
     */
    fun getProfile(id: Long): Profile? = helper!!.readableDatabase
        .rawQuery("SELECT host, url, username FROM profile WHERE id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) Profile(id, it.getString(0), it.getString(1), it.getString(2)) else null
        }

    /** Inserts the profile, or replaces the one with its id. */
    fun saveProfile(profile: Profile) {
        val values = ContentValues()
        values.put("id", profile.id)
        values.put("host", profile.host)
        values.put("url", profile.url)
        values.put("username", profile.username)
        helper!!.writableDatabase.insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
