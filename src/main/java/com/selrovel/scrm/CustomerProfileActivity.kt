/*
 * Shows and edits one customer profile, chosen by the account and contact key in the launching
 * intent, and shows the contact's local time as a colored pill. load() fetches the profile and
 * fillForm() copies it into the inputs and picker fields. The serialized formFields() snapshot
 * then becomes the baseline that isDirty() compares against when the user tries to leave. save()
 * sends the same snapshot back, while RtHub events either replace the form with a remote profile
 * or update the title after a rename. Local-time data from any response goes through
 * applyLocalTimeFields(), which re-renders the subtitle and pill and re-arms a minute-aligned tick
 * that runs only between onStart and onStop.
 */
package com.selrovel.scrm

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ImageViewCompat
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers as an RtHub listener only between onStart and onStop, so remote events are handled
 * only while the screen is started.
 */
class CustomerProfileActivity : AppCompatActivity(), RtHub.Listener {

    /**
     * accountId and contactKey must both be non-empty, or onCreate finishes the activity before
     * inflating any views.
     */
    private var accountId = ""
    private var contactKey = ""
    private var contactTitle = ""
    /**
     * An empty vCountry means unset; formFields sends it as JSON null rather than an empty string.
     */
    private var vCountry = ""

    /**
     * "0" is the unset gender value, and renderPickers draws it in the muted color; formFields
     * always sends gender as an integer, falling back to 0 if the string does not parse.
     */
    internal var vGender = "0"

    /**
     * These hold numeric strings or empty for unset; formFields calls toInt() on any non-empty
     * value, so only digit strings taken from fillNum or the picker options may be stored here.
     */
    internal var vActivity = ""
    internal var vLevel = ""
    internal var vSource = ""

    /**
     * Stays false until a profile has been applied; while false, save() does nothing and isDirty()
     * reports clean, so a failed load never blocks leaving.
     */
    private var loadedOk = false
    /**
     * Serialized formFields() as of the last load, save or remote update; null before the first
     * successful load.
     */
    private var baseline: String? = null
    /**
     * True while a PUT is in flight; it blocks a second save and makes tryLeave ignore back
     * presses.
     */
    private var saving = false
    private var leaveDialog: AlertDialog? = null

    private var accountName = ""
    private var sns = "whatsapp"
    /**
     * Set from response bodies only when the key is present; "lid" replaces the phone prefix in
     * the subtitle.
     */
    private var keyKind: String? = null

    /**
     * Local-time JSON read for ok, offsetMinutes, label, validUntil and lines; null hides the
     * whole local-time row.
     */
    private var localTime: JSONObject? = null
    /**
     * Keeps the subtitle prefix hidden until a profile has arrived, so keyKind from a response is
     * applied before any prefix is shown.
     */
    private var subReady = false
    /**
     * Mirrors the onStart/onStop window; scheduleTick posts nothing while this is false.
     */
    private var started = false
    private var ltPopup: PopupWindow? = null
    /**
     * Prevents a second refetch from starting while one is still pending, since every tick checks
     * expiry again.
     */
    private var ltRefetching = false
    private val ltHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as fields so removeCallbacks can cancel the exact Runnable instances that were posted.
     */
    private val ltTick = Runnable { onMinuteTick() }
    private val ltPopupDismiss = Runnable { dismissLtPopup() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        accountId = intent.getStringExtra("accountId") ?: ""
        contactKey = intent.getStringExtra("contactKey") ?: ""
        contactTitle = intent.getStringExtra("contactTitle") ?: contactKey
        // Without a session token or either id nothing can be fetched, so the activity closes
        // before inflating its layout.
        if (Session.token(this).isEmpty() || accountId.isEmpty() || contactKey.isEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.activity_customer_profile)

        findViewById<TextView>(R.id.btn_back).setOnClickListener { tryLeave() }
        // The back gesture and the on-screen back button both go through tryLeave, so both get the
        // unsaved-changes check.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = tryLeave()
        })

        val dp = resources.displayMetrics.density
        val avatar = findViewById<TextView>(R.id.text_cp_avatar)
        // An empty title falls back to "?"; the tile color comes from accountId and contactKey
        // concatenated, so it does not change when the contact is renamed.
        avatar.text = contactTitle.firstOrNull()?.toString() ?: "?"
        avatar.background = GradientDrawable().apply {
            cornerRadius = 14 * dp
            setColor(AvatarLoader.letterColor("$accountId$contactKey"))
        }
        AvatarLoader.load(
            findViewById(R.id.img_cp_avatar),
            accountId,
            contactKey,
            intent.getStringExtra("avatarVersion") ?: "",
        )
        findViewById<TextView>(R.id.text_cp_name).text = contactTitle
        accountName = intent.getStringExtra("accountName") ?: ""
        sns = intent.getStringExtra("sns").orEmpty().ifEmpty { "whatsapp" }
        // Rendered once before loading, so the subtitle shows the account line without any prefix
        // until subReady becomes true.
        renderSub()

        findViewById<View>(R.id.pill_cp_localtime).setOnClickListener { showLtPopup(it) }

        wirePickers()
        findViewById<TextView>(R.id.btn_cp_save).setOnClickListener { save() }
        // Called after the pickers and save button are wired; load() disables save until the
        // profile arrives.
        load()
    }

    override fun onStart() {
        super.onStart()
        RtHub.addListener(this)
        started = true
        // Rendering first and then scheduling makes the pill correct at once after returning;
        // refetchIfExpired catches data that expired while the screen was stopped.
        renderLocalTime()
        scheduleTick()
        refetchIfExpired()
    }

    override fun onStop() {
        // Cancels the tick and the popup so no handler work runs while the screen is not visible.
        RtHub.removeListener(this)
        started = false
        ltHandler.removeCallbacks(ltTick)
        dismissLtPopup()
        super.onStop()
    }

    override fun onRtState(connected: Boolean) = Unit

    /**
     * Rename events are handled before the type filter; profile events must match this account,
     * with the contact key taken from chatRef when present and otherwise from the top level.
     */
    override fun onRtEvent(type: String, data: JSONObject) {
        if (type == "chat.renamed") {
            onRenamed(data)
            return
        }
        if (type != "customer.profile") return
        if (data.optString("accountId") != accountId) return
        val chatRef = data.optJSONObject("chatRef")
        val ck = chatRef?.optString("contactKey") ?: data.optString("contactKey")
        if (ck != contactKey) return
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            // A remote profile overwrites any unsaved edits and resets the baseline, so the form
            // is clean again; an open leave dialog is dismissed and save is re-enabled (and a load
            // failure's status line cleared) even if the first load had failed.
            fillForm(if (data.isNull("profile")) null else data.optJSONObject("profile"))
            baseline = formFields().toString()
            leaveDialog?.dismiss()
            loadedOk = true
            findViewById<TextView>(R.id.btn_cp_save).isEnabled = true
            blockReason("")
            LwHint.show(this, R.string.cp_remote_updated)
            subReady = true
            applyLocalTimeFields(data)
        }
    }

    /**
     * Ignores events without chatRef, for another account or contact, or with an empty title.
     */
    private fun onRenamed(data: JSONObject) {
        val chatRef = data.optJSONObject("chatRef") ?: return
        val title = chatRef.cleanString("contactTitle")
        if (data.optString("accountId") != accountId ||
            chatRef.optString("contactKey") != contactKey ||
            title.isEmpty()
        ) {
            return
        }
        runOnUiThread {
            // Re-checked on the UI thread so an unchanged title does no view work.
            if (isFinishing || isDestroyed || title == contactTitle) return@runOnUiThread
            contactTitle = title
            findViewById<TextView>(R.id.text_cp_name).text = title
            findViewById<TextView>(R.id.text_cp_avatar).text =
                title.firstOrNull()?.toString() ?: "?"
        }
    }

    /**
     * Disables save and clears the status line before the request, so nothing can be saved until
     * the new data is applied.
     */
    private fun load() {
        loadedOk = false
        findViewById<TextView>(R.id.btn_cp_save).isEnabled = false
        blockReason("")
        LwHint.show(this, R.string.cp_loading, true)
        ApiClient.getCustomerProfile(Session.token(this), accountId, contactKey) { ok, profile, code, body ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!ok) {
                    // The NO_WA_PHONE error code gets its own message; any other failure shows the
                    // generic one, both in the status line and as an error hint.
                    val reason = getString(
                        if (code == "NO_WA_PHONE") R.string.cp_no_wa_phone else R.string.cp_load_failed,
                    )
                    blockReason(reason)
                    LwHint.show(this, reason, error = true)
                    return@runOnUiThread
                }
                // fillForm must run before the baseline is taken, so the baseline reflects exactly
                // what the inputs now show.
                fillForm(profile)
                baseline = formFields().toString()
                loadedOk = true
                findViewById<TextView>(R.id.btn_cp_save).isEnabled = true
                blockReason("")
                subReady = true
                applyLocalTimeFields(body)
                LwHint.endLoading()
            }
        }
    }

    /**
     * A null object or JSON null gives "", meaning unset; fillNum goes through optInt, so a stored
     * 3 becomes "3" and a value optInt cannot read becomes "0".
     */
    private fun JSONObject?.fillStr(k: String) = if (this == null || isNull(k)) "" else optString(k)
    private fun JSONObject?.fillNum(k: String) = if (this == null || isNull(k)) "" else optInt(k).toString()

    private fun fillForm(p: JSONObject?) {
        findViewById<EditText>(R.id.input_cp_note).setText(p.fillStr("note"))
        findViewById<EditText>(R.id.input_cp_mobile).setText(p.fillStr("mobile"))
        findViewById<EditText>(R.id.input_cp_email).setText(p.fillStr("email"))
        findViewById<EditText>(R.id.input_cp_address).setText(p.fillStr("address"))
        findViewById<EditText>(R.id.input_cp_remark).setText(p.fillStr("remark"))
        vCountry = p.fillStr("country")
        // Gender uses "0" instead of "" for missing values, matching the unset marker used by the
        // picker.
        vGender = if (p == null || p.isNull("gender")) "0" else p.optInt("gender").toString()
        vActivity = p.fillNum("activity")
        vLevel = p.fillNum("level")
        vSource = p.fillNum("source")
        renderPickers()
    }

    /**
     * Builds both the save payload and the dirty-check snapshot, so the same normalization applies
     * to both. Text is trimmed and capped, so a 70-character note becomes its first 60 characters.
     * Remark is only capped at 2000, so its surrounding whitespace counts toward dirtiness. Empty
     * picker values become JSON null.
     */
    private fun formFields(): JSONObject = JSONObject()
        .put("note", findViewById<EditText>(R.id.input_cp_note).text.toString().trim().take(60))
        .put("mobile", findViewById<EditText>(R.id.input_cp_mobile).text.toString().trim().take(32))
        .put("country", if (vCountry.isEmpty()) JSONObject.NULL else vCountry)
        .put("email", findViewById<EditText>(R.id.input_cp_email).text.toString().trim().take(254))
        .put("address", findViewById<EditText>(R.id.input_cp_address).text.toString().trim().take(100))
        .put("gender", vGender.toIntOrNull() ?: 0)
        .put("activity", if (vActivity.isEmpty()) JSONObject.NULL else vActivity.toInt())
        .put("level", if (vLevel.isEmpty()) JSONObject.NULL else vLevel.toInt())
        .put("source", if (vSource.isEmpty()) JSONObject.NULL else vSource.toInt())
        .put("remark", findViewById<EditText>(R.id.input_cp_remark).text.toString().take(2000))

    /**
     * Compares serialized snapshots built by the same code in the same key order, so any edit to
     * an input or picker value makes the form dirty.
     */
    private fun isDirty() = loadedOk && baseline != null && formFields().toString() != baseline

    /**
     * While a save is in flight, leaving is ignored; a clean form finishes at once, and a dirty
     * one asks first.
     */
    private fun tryLeave() {
        if (saving) return
        if (!isDirty()) {
            finish()
            return
        }
        showLeaveDialog()
    }

    private fun showLeaveDialog() {
        // Returns early so repeated back presses do not stack dialogs.
        if (leaveDialog?.isShowing == true) return
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.cp_leave_confirm)
            .setNegativeButton(R.string.cp_leave_discard) { _, _ -> finish() }
            .setPositiveButton(R.string.cp_save) { _, _ -> save(leaveAfter = true) }
            .create()
        // Pressing back on the dialog discards the edits and leaves, the same as the discard
        // button.
        dialog.onBackPressedDispatcher.addCallback(dialog, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dialog.dismiss()
                finish()
            }
        })
        // Clears the field only if it still points at this dialog, so a newer dialog's reference
        // survives an older one's dismissal.
        dialog.setOnDismissListener { if (leaveDialog === dialog) leaveDialog = null }
        leaveDialog = dialog
        dialog.show()
    }

    override fun onDestroy() {
        // Dismisses any open leave dialog so it does not outlive the activity.
        leaveDialog?.dismiss()
        super.onDestroy()
    }

    private fun save(leaveAfter: Boolean = false) {
        if (!loadedOk || saving) return
        val saveBtn = findViewById<TextView>(R.id.btn_cp_save)
        saveBtn.isEnabled = false
        saving = true
        LwHint.show(this, R.string.cp_saving, true)
        // The snapshot is taken before the request and becomes the baseline on success, so edits
        // made while the request is pending still count as unsaved.
        val fields = formFields()
        ApiClient.putCustomerProfile(Session.token(this), accountId, contactKey, fields) { ok, _, code, body ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Resets the flags before checking the result, so a failed save can be retried
                // right away.
                saving = false
                saveBtn.isEnabled = true
                if (!ok) {
                    LwHint.show(
                        this,
                        if (code == "NO_WA_PHONE") getString(R.string.cp_no_wa_phone)
                        else getString(R.string.cp_save_failed),
                        error = true,
                    )
                    return@runOnUiThread
                }
                baseline = fields.toString()
                applyLocalTimeFields(body)
                if (leaveAfter) {
                    // The hint is sent to the next screen because this one is finishing.
                    LwHint.showOnNextScreen(this, R.string.cp_saved)
                    finish()
                } else {
                    LwHint.show(this, R.string.cp_saved)
                }
            }
        }
    }

    /**
     * Only keys present in the body are updated, so a response without them keeps the previous
     * values. A localTime value that is not an object becomes null and hides the row.
     */
    private fun applyLocalTimeFields(body: JSONObject?) {
        if (body == null) return
        if (body.has("keyKind")) keyKind = body.optString("keyKind")
        if (body.has("localTime")) localTime = body.optJSONObject("localTime")
        renderSub()
        renderLocalTime()
        scheduleTick()
    }

    /**
     * Chooses the subtitle prefix: "lid" takes precedence over the phone form. For example, a
     * WhatsApp key "12345678" gives "+12345678 · " before the account line.
     */
    private fun renderSub() {
        // A WhatsApp key of 8+ digits is shown as a phone number.
        val phone = contactKey.takeIf {
            sns == "whatsapp" && it.length >= 8 && it.all(Char::isDigit)
        }
        val prefix = if (!subReady) "" else when {
            keyKind == "lid" -> getString(R.string.cp_sub_lid) + " · "
            phone != null -> "+$phone · "
            else -> ""
        }
        findViewById<TextView>(R.id.text_cp_sub).text =
            prefix + getString(R.string.cp_via_prefix, accountName)
    }

    /**
     * Has three states: hidden when there is no data, an "unknown" pill when ok is false, and
     * otherwise the contact's clock.
     */
    private fun renderLocalTime() {
        val row = findViewById<View>(R.id.row_cp_localtime)
        val lt = localTime
        if (lt == null) {
            row.visibility = View.GONE
            dismissLtPopup()
            return
        }
        val time = findViewById<TextView>(R.id.text_cp_localtime)
        val rest = findViewById<TextView>(R.id.text_cp_localtime_rest)
        val day = findViewById<TextView>(R.id.text_cp_localtime_day)
        if (!lt.optBoolean("ok", false)) {
            day.visibility = View.GONE
            stylePill(R.color.lw_line_2, R.color.lw_ink_3, R.color.lw_line, R.drawable.ic_lt_clock, false)
            time.text = getString(R.string.cp_localtime_unknown)
            time.setTypeface(null, Typeface.NORMAL)
            rest.visibility = View.GONE
        } else {
            // The offset is added to the server-clock millis and the result is read as UTC. For
            // example, 12:00 UTC with offsetMinutes 480 gives 20:00, so m = 1200.
            val dt = Instant.ofEpochMilli(ServerClock.now(this) + lt.optInt("offsetMinutes") * 60_000L)
                .atOffset(ZoneOffset.UTC)
            val m = dt.hour * 60 + dt.minute
            // Minute-of-day bands: 09:00–17:59 uses the accent style, 07:00–08:59 and 18:00–21:59
            // use the amber style, and anything else the night style; the example's 1200 falls in
            // the amber band.
            when {
                m in 9 * 60 until 18 * 60 -> stylePill(
                    R.color.lw_accent_soft, R.color.lw_accent_ink,
                    R.color.lw_badge_online_line, R.drawable.ic_lt_day, true,
                )
                m in 7 * 60 until 9 * 60 || m in 18 * 60 until 22 * 60 -> stylePill(
                    R.color.lw_amber_soft, R.color.lw_amber_ink,
                    R.color.lw_badge_offline_line, R.drawable.ic_lt_dusk, true,
                )
                else -> stylePill(
                    R.color.lw_line_2, R.color.lw_ink_2,
                    R.color.lw_line, R.drawable.ic_lt_night, true,
                )
            }
            day.text = getString(R.string.cp_localtime_day, dt.dayOfMonth)
            day.visibility = View.VISIBLE
            time.text = String.format(Locale.ROOT, "%02d:%02d", dt.hour, dt.minute)
            time.setTypeface(null, Typeface.BOLD)
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes
            // WEEKDAYS from 0 to 6.
            rest.text = WEEKDAYS[dt.dayOfWeek.value - 1] + " · " + lt.optString("label")
            rest.visibility = View.VISIBLE
        }
        row.visibility = View.VISIBLE
    }

    /**
     * split removes the pill's start padding so the day segment, whose own corners are rounded,
     * sits flush against the pill edge.
     */
    private fun stylePill(bgRes: Int, inkRes: Int, strokeRes: Int, iconRes: Int, split: Boolean) {
        val dp = resources.displayMetrics.density
        val r = 11 * dp
        val bg = GradientDrawable().apply {
            cornerRadius = r
            setColor(getColor(bgRes))
            // The stroke is at least one pixel, so it stays visible on low-density screens where
            // 1dp rounds to 0.
            setStroke((1 * dp).roundToInt().coerceAtLeast(1), getColor(strokeRes))
        }
        findViewById<View>(R.id.pill_cp_localtime).run {
            // With a null mask the ripple is clipped to the rounded background layer.
            background = RippleDrawable(ColorStateList.valueOf(getColor(R.color.lw_line)), bg, null)
            setPaddingRelative(
                if (split) 0 else (7 * dp).roundToInt(),
                0,
                (9 * dp).roundToInt(),
                0,
            )
        }
        val ink = getColor(inkRes)
        findViewById<ImageView>(R.id.icon_cp_localtime).run {
            setImageResource(iconRes)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ink))
        }
        findViewById<TextView>(R.id.text_cp_localtime).setTextColor(ink)
        findViewById<TextView>(R.id.text_cp_localtime_day).run {
            background = GradientDrawable().apply {
                // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
                // top-left and bottom-left corners are rounded.
                cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
                setColor(getColor(R.color.lw_lt_day_seg))
            }
            setTextColor(ink)
        }
    }

    /**
     * Always cancels first, so at most one tick is pending. The delay lands 200 ms after the next
     * minute boundary: with now mod 60000 equal to 45000, the delay is 15200 ms, and at exactly 0
     * it is 60200 ms.
     */
    private fun scheduleTick() {
        ltHandler.removeCallbacks(ltTick)
        if (!started) return
        val lt = localTime ?: return
        if (!lt.optBoolean("ok", false)) return
        val now = ServerClock.now(this)
        // Fire just after the next server-clock minute boundary.
        ltHandler.postDelayed(ltTick, 60_200 - Math.floorMod(now, 60_000L))
    }

    /**
     * Re-renders, re-arms for the next minute, then checks whether the data has expired.
     */
    private fun onMinuteTick() {
        renderLocalTime()
        scheduleTick()
        refetchIfExpired()
    }

    /**
     * Needs validUntil to be a non-null ISO instant; an unparsable value skips the refetch instead
     * of throwing. The refetch only updates the local-time fields and never touches the form.
     */
    private fun refetchIfExpired() {
        val lt = localTime ?: return
        if (ltRefetching || !lt.has("validUntil") || lt.isNull("validUntil")) return
        val until = try {
            Instant.parse(lt.optString("validUntil")).toEpochMilli()
        } catch (e: Exception) {
            return
        }
        if (ServerClock.now(this) < until) return
        ltRefetching = true
        ApiClient.getCustomerProfile(Session.token(this), accountId, contactKey) { ok, _, _, body ->
            runOnUiThread {
                // Reset before the finishing check, so the flag is cleared even when the result is
                // thrown away.
                ltRefetching = false
                if (isFinishing || isDestroyed || !ok) return@runOnUiThread
                applyLocalTimeFields(body)
            }
        }
    }

    /**
     * Needs a non-empty lines array. The first line is slightly larger and fully opaque, while
     * later lines are dimmed. Each line's width is capped at the screen width minus 32dp, and the
     * popup closes itself after 3 seconds.
     */
    private fun showLtPopup(anchor: View) {
        val arr: JSONArray = localTime?.optJSONArray("lines") ?: return
        if (arr.length() == 0) return
        dismissLtPopup()
        val dp = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((11 * dp).roundToInt(), (8 * dp).roundToInt(), (11 * dp).roundToInt(), (8 * dp).roundToInt())
        }
        for (i in 0 until arr.length()) {
            col.addView(TextView(this).apply {
                text = arr.optString(i)
                setTextColor(getColor(R.color.lw_popup_ink))
                textSize = if (i == 0) 12.5f else 12f
                if (i > 0) alpha = 0.72f
                maxWidth = resources.displayMetrics.widthPixels - (32 * dp).roundToInt()
            })
        }
        val pop = PopupWindow(col, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(GradientDrawable().apply {
                cornerRadius = 9 * dp
                setColor(getColor(R.color.lw_popup_bg))
            })
            elevation = 6 * dp
            isOutsideTouchable = true
            // Cancels the pending auto-dismiss and clears the field only if it still refers to
            // this popup.
            setOnDismissListener {
                ltHandler.removeCallbacks(ltPopupDismiss)
                if (ltPopup === this) ltPopup = null
            }
        }
        ltPopup = pop
        pop.showAsDropDown(anchor, 0, (6 * dp).roundToInt())
        ltHandler.postDelayed(ltPopupDismiss, 3000)
    }

    /**
     * Can be called repeatedly, whether or not a popup is open or the timer is pending.
     */
    private fun dismissLtPopup() {
        ltHandler.removeCallbacks(ltPopupDismiss)
        ltPopup?.run { if (isShowing) dismiss() }
        ltPopup = null
    }

    /**
     * Each row opens a single-choice list; the chosen value is written to its field and the labels
     * are redrawn.
     */
    private fun wirePickers() {
        findViewById<View>(R.id.row_cp_gender).setOnClickListener {
            pickFrom(CpOptions.GENDERS, vGender) { vGender = it; renderPickers() }
        }
        findViewById<View>(R.id.row_cp_activity).setOnClickListener {
            pickFrom(CpOptions.ACTIVITIES, vActivity) { vActivity = it; renderPickers() }
        }
        findViewById<View>(R.id.row_cp_level).setOnClickListener {
            pickFrom(CpOptions.LEVELS, vLevel) { vLevel = it; renderPickers() }
        }
        findViewById<View>(R.id.row_cp_source).setOnClickListener {
            pickFrom(CpOptions.SOURCES, vSource) { vSource = it; renderPickers() }
        }
        findViewById<View>(R.id.row_cp_country).setOnClickListener { pickCountry() }
    }

    /**
     * Gender treats "0" as unset, while the other pickers treat an empty string as unset; unset
     * values get the muted color.
     */
    internal fun renderPickers() {
        val unset = getString(R.string.cp_unset)
        findViewById<TextView>(R.id.text_cp_gender).run {
            text = CpOptions.labelOf(CpOptions.GENDERS, vGender)
            setTextColor(getColor(if (vGender == "0") R.color.lw_ink_3 else R.color.lw_ink))
        }
        fun label(id: Int, list: List<CpOptions.Opt>, value: String) = findViewById<TextView>(id).run {
            text = if (value.isEmpty()) unset else CpOptions.labelOf(list, value)
            setTextColor(getColor(if (value.isEmpty()) R.color.lw_ink_3 else R.color.lw_ink))
        }
        label(R.id.text_cp_activity, CpOptions.ACTIVITIES, vActivity)
        label(R.id.text_cp_level, CpOptions.LEVELS, vLevel)
        label(R.id.text_cp_source, CpOptions.SOURCES, vSource)
        findViewById<TextView>(R.id.text_cp_country).run {
            text = vCountry.ifEmpty { unset }
            setTextColor(getColor(if (vCountry.isEmpty()) R.color.lw_ink_3 else R.color.lw_ink))
        }
    }

    /**
     * Preselects the current value's index, or the first entry when the value is not in the list,
     * because indexFirst returns -1 and is raised to 0.
     */
    private fun pickFrom(list: List<CpOptions.Opt>, current: String, onPick: (String) -> Unit) {
        val labels = Array<CharSequence>(list.size) { list[it].label }
        val dialog = android.app.AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, list.indexOfFirst { it.value == current }.coerceAtLeast(0)) { d, i ->
                onPick(list[i].value)
                d.dismiss()
            }
            .create()
        TapGuard.show(dialog)
    }

    /**
     * The first entry is the unset label, and it goes through the same case-insensitive substring
     * filter as the country names.
     */
    private fun pickCountry() {
        val items: List<String> = listOf(getString(R.string.cp_unset)) + CpOptions.COUNTRIES
        val ctx = this
        val list = ListView(ctx)
        // The adapter gets its own copy, because clear and addAll change the adapter's list and
        // items must stay whole for later filtering.
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, ArrayList(items))
        list.adapter = adapter
        val search = EditText(ctx).apply {
            hint = getString(R.string.cp_country_search)
            setSingleLine()
        }
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Uses 12dp side padding, half of that at the top and none at the bottom; the list has
            // a fixed height of 380dp so the dialog does not resize while filtering.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(search)
            addView(list, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (380 * resources.displayMetrics.density).toInt(),
            ))
        }
        val dialog = android.app.AlertDialog.Builder(ctx).setView(col).create()
        TapGuard.show(dialog)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                adapter.clear()
                adapter.addAll(if (q.isEmpty()) items else items.filter { it.contains(q, ignoreCase = true) })
            }
        })
        list.setOnItemClickListener { _, _, pos, _ ->
            val picked = adapter.getItem(pos) ?: return@setOnItemClickListener
            // Picking the unset label stores an empty string, which formFields then sends as null.
            vCountry = if (picked == getString(R.string.cp_unset)) "" else picked
            renderPickers()
            dialog.dismiss()
        }
    }

    /**
     * An empty text hides the status line; any other text shows it.
     */
    private fun blockReason(text: String) {
        findViewById<TextView>(R.id.text_cp_status).run {
            this.text = text
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Ordered Monday first to match DayOfWeek.value minus one in renderLocalTime.
         */
        private val WEEKDAYS = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
    }
}
