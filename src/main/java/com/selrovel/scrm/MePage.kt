package com.selrovel.scrm

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate

/** "我"页：姓名公司、深色模式、默认翻译语言、翻译语气、检查更新、教程、退出登录。 */
class MePage(private val activity: TabsActivity, private val view: View) {
    private val token get() = Session.token(activity)
    private val darkValue = view.findViewById<TextView>(R.id.text_dark_value)
    private val langValue = view.findViewById<TextView>(R.id.text_default_lang_value)
    private val toneValue = view.findViewById<TextView>(R.id.text_tone_value)
    private val updateState = view.findViewById<TextView>(R.id.text_update_state)

    private val darkModes = listOf("light" to R.string.dark_light, "dark" to R.string.dark_dark, "system" to R.string.dark_follow_system)
    private val tones = listOf("standard" to R.string.tone_standard, "friendly" to R.string.tone_friendly, "professional" to R.string.tone_professional)

    init {
        view.findViewById<TextView>(R.id.text_me_name).text = Session.name(activity)
        view.findViewById<TextView>(R.id.text_me_company).text = Session.company(activity)
        view.findViewById<TextView>(R.id.text_update_current).text =
            activity.getString(R.string.me_version) + " " + UpdateManager.currentVersionName(activity)
        showDark()
        view.findViewById<View>(R.id.row_dark).setOnClickListener { pickDark() }
        view.findViewById<View>(R.id.row_default_lang).setOnClickListener { pickLang() }
        view.findViewById<View>(R.id.row_tone).setOnClickListener { pickTone() }
        view.findViewById<View>(R.id.row_update).setOnClickListener {
            if (UpdateManager.hasNew) UpdateManager.downloadAndInstall(activity) else checkUpdate()
        }
        view.findViewById<View>(R.id.row_tutorial).setOnClickListener { Tutorial.open(activity) }
        view.findViewById<View>(R.id.btn_logout).setOnClickListener { logout() }
        // 先显示本地副本，再以服务端为准
        showLang(Prefs.cloudString(activity, LANG))
        showTone(Prefs.cloudString(activity, TONE))
        ApiClient.getTranslateDefaultLang(token) { ok, lang, _ -> if (ok) keep(LANG, lang.orEmpty()) { showLang(it) } }
        ApiClient.getTranslateTone(token) { ok, tone, _ -> if (ok) keep(TONE, tone) { showTone(it) } }
        checkUpdate()
    }

    private fun keep(name: String, value: String, show: (String) -> Unit) = activity.runOnUiThread {
        Prefs.setCloudString(activity, name, value)
        show(value)
    }

    private fun showDark() {
        darkValue.setText(darkModes.first { it.first == Prefs.darkMode(activity) }.second)
    }

    /** 存进 Prefs（SelrovelApp 启动时读）并立即应用。 */
    private fun pickDark() {
        val cur = darkModes.indexOfFirst { it.first == Prefs.darkMode(activity) }
        choose(R.string.me_dark_mode, darkModes.map { it.second }, cur) { i ->
            val mode = darkModes[i].first
            Prefs.setDarkMode(activity, mode)
            showDark()
            AppCompatDelegate.setDefaultNightMode(when (mode) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            })
        }
    }

    /** 空串 = 未设默认语言。 */
    private fun showLang(lang: String?) {
        langValue.text = if (lang.isNullOrEmpty()) activity.getString(R.string.lang_auto) else Langs.labelOf(lang)
    }

    private fun pickLang() {
        val cur = Prefs.cloudString(activity, LANG).orEmpty()
        LangPickerSheet.show(activity, activity.getString(R.string.lang_default_pick_title),
            activity.getString(R.string.lang_auto_item), cur) { code ->
            ApiClient.putTranslateDefaultLang(token, code) { ok ->
                if (ok) keep(LANG, code) { showLang(it) } else LwHint.show(activity, R.string.cp_save_failed, error = true)
            }
        }
    }

    private fun showTone(tone: String?) {
        toneValue.setText((tones.firstOrNull { it.first == tone } ?: tones[0]).second)
    }

    private fun pickTone() {
        val cur = tones.indexOfFirst { it.first == Prefs.cloudString(activity, TONE) }.coerceAtLeast(0)
        choose(R.string.me_translate_tone, tones.map { it.second }, cur) { i ->
            val tone = tones[i].first
            ApiClient.putTranslateTone(token, tone) { ok ->
                if (!ok) return@putTranslateTone LwHint.show(activity, R.string.cp_save_failed, error = true)
                keep(TONE, tone) { showTone(it) }
                LwHint.show(activity, R.string.tone_changed_toast)
            }
        }
    }

    private fun choose(title: Int, items: List<Int>, checked: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(items.map { activity.getString(it) }.toTypedArray(), checked) { d, i ->
                d.dismiss()
                onPick(i)
            }
            .show()
    }

    private fun checkUpdate() {
        updateState.setText(R.string.update_checking)
        UpdateManager.check(activity) { ok, newer ->
            activity.runOnUiThread {
                updateState.setText(if (!ok) R.string.update_check_failed else if (newer) R.string.update_new else R.string.update_latest)
            }
        }
    }

    /** 先告诉服务端作废令牌（成败都继续），再做与 AuthGuard 相同的本地清场，回登录页。 */
    private fun logout() {
        ApiClient.logout(token) { _, _, _ ->
            activity.runOnUiThread {
                AuthGuard.clearLocal(activity.applicationContext)
                activity.startActivity(Intent(activity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                activity.finish()
            }
        }
    }

    private companion object {
        const val LANG = "translateDefaultLang"
        const val TONE = "translateTone"
    }
}
