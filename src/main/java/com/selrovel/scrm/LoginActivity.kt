/*
 * Shows the login form, or opens TabsActivity at once if a session token already exists. On a tap,
 * the three fields are checked, the button is disabled and FirstSyncProbe starts before
 * ApiClient.login runs. Its callback, on the UI thread, either resets the cloud-synced prefs,
 * saves the session and opens TabsActivity, or cancels the probe, logs the failure to BlackBox and
 * shows the error.
 */
package com.selrovel.scrm

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 已登录则直接进主界面
        if (Session.token(this).isNotEmpty()) {
            startActivity(Intent(this, TabsActivity::class.java))
            // finish removes the login screen from the back stack.
            finish()
            return
        }

        // The layout is inflated only after the token check, so a logged-in user never builds this
        // screen.
        setContentView(R.layout.activity_login)

        // 屏幕宽于 412dp 时把登录卡片宽度限制在 412dp
        val card = findViewById<android.view.View>(R.id.login_column)
        // Example: at density 2.625 the cap is 1081px, so a 1440px-wide screen gets a 1081px card
        // and a 1080px screen keeps the layout's own width.
        val maxW = (412 * resources.displayMetrics.density).toInt()
        if (resources.displayMetrics.widthPixels > maxW) {
            card.layoutParams = card.layoutParams.apply { width = maxW }
        }

        val etCorp = findViewById<EditText>(R.id.input_company)
        val etUser = findViewById<EditText>(R.id.input_username)
        val etPwd  = findViewById<EditText>(R.id.input_password)
        val btn    = findViewById<Button>(R.id.btn_login)
        val tvErr  = findViewById<TextView>(R.id.text_error)
        val spin   = findViewById<ProgressBar>(R.id.progress)
        val btnTut = findViewById<TextView>(R.id.btn_tutorial)

        btnTut.setOnClickListener { Tutorial.open(this) }

        btn.setOnClickListener {
            val corp = etCorp.text.toString().trim()
            val user = etUser.text.toString().trim()
            // The password is not trimmed, so leading and trailing spaces are part of it.
            val pwd  = etPwd.text.toString()
            if (corp.isEmpty() || user.isEmpty() || pwd.isEmpty()) {
                tvErr.text = getString(R.string.login_error_empty)
                tvErr.visibility = android.view.View.VISIBLE
                return@setOnClickListener
            }
            tvErr.visibility = android.view.View.GONE
            // The button stays disabled until the callback runs, so a second login cannot start
            // while one is in flight.
            btn.isEnabled = false
            spin.visibility = android.view.View.VISIBLE

            // 首次同步探针:登录开始计时
            FirstSyncProbe.begin()
            ApiClient.login(corp, user, pwd) { ok, body, err ->
                runOnUiThread {
                    btn.isEnabled = true
                    spin.visibility = android.view.View.GONE
                    // ok with a null body falls into the failure branch.
                    if (ok && body != null) {
                        val u = body.optJSONObject("user")
                        val co = body.optJSONObject("tenant")
                        // 保存新会话前重置云同步类设置
                        Prefs.resetCloudSyncedSettings(this)
                        val token = body.optString("token")
                        // The fallbacks apply only when the user or tenant object is missing. A
                        // present object without the key yields an empty string from optString.
                        Session.save(
                            this,
                            token,
                            u?.optString("name") ?: "",
                            u?.optString("username") ?: user,
                            co?.optString("companyName") ?: corp,
                        )
                        startActivity(Intent(this, TabsActivity::class.java))
                        finish()
                    } else {
                        // 登录失败:取消计时探针,并记入黑匣子
                        FirstSyncProbe.cancel()
                        BlackBox.log(
                            "login.fail",
                            "tenant=${JSONObject.quote(corp)} username=${JSONObject.quote(user)} err=${err ?: ""}",
                        )
                        // The error text from the login call is preferred over the generic
                        // message.
                        tvErr.text = err ?: getString(R.string.login_error_generic)
                        tvErr.visibility = android.view.View.VISIBLE
                    }
                }
            }
        }
    }
}
