/*
 * Signs the user in by sending a non-blank username and the password as a form POST to the login
 * path of the account server. That server comes from the accountServer setting, or else from the
 * account_server string. On success it stores the whole answer, the login time and profile 1
 * (username and expiry URL), then opens MainActivity and finishes this screen. Any failure only
 * shows a message.
 */
package com.instavpn.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import club.belsafen.app.MainActivity
import club.belsafen.app.R
import club.belsafen.app.prefs.AppPrefs
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        val usernameText = findViewById<EditText>(R.id.username)
        val passwordText = findViewById<EditText>(R.id.password)
        val statusText = findViewById<TextView>(R.id.loginStatus)
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Trimming makes a name of only spaces count as empty, and the trimmed name is what is
            // sent and saved.
            val username = usernameText.text.toString().trim()
            if (username.isEmpty()) {
                statusText.setText(R.string.login_empty)
                return@setOnClickListener
            }
            val server = AppPrefs.getInstance().getString("accountServer", getString(R.string.account_server))
            // The answer is the server list ({"servers":[...]}), kept whole for MainActivity.
            val request = object : StringRequest(Request.Method.POST, "$server/login", { response ->
                AppPrefs.getInstance().putStringNow("vpnData", response)
                // Whole seconds since the epoch: 1 700 000 000 999 ms is stored as 1 700 000 000.
                AppPrefs.getInstance().putLongNow("loggedTime", System.currentTimeMillis() / 1000)
                ProfileManager.ensureOpen()
                // An existing profile 1 is updated in place, so its host stays; otherwise a new
                // one is given id 1.
                val profile = ProfileManager.getProfile(1) ?: Profile()
                profile.id = 1
                profile.username = username
                profile.url = "$server/expiry"
                ProfileManager.saveProfile(profile)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, { statusText.setText(R.string.login_failed) }) {
                override fun getParams() = mapOf("username" to username, "password" to passwordText.text.toString())
            }
            Volley.newRequestQueue(this).add(request)
        }
    }
}
