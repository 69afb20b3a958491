/*
 * Builds the accounts tab: one card per platform listing its accounts with their state and unread
 * counts, a per-platform notification switch, a sync button, and cloud and host link indicators.
 * Account data is read from TabsActivity.accountsSnapshot, and render rebuilds every card from
 * scratch. Pull-to-refresh only asks the activity to reload. When code changes a switch, it goes
 * through showNotify, which raises the quiet flag so the listener ignores the change. When the
 * user changes a switch, it goes through saveNotify, which writes Prefs, then PUTs to the server
 * and rolls back on failure. The page registers with RtHub when constructed and unregisters on the
 * activity's ON_DESTROY.
 */
package com.selrovel.scrm

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

/**
 * 账号页：每个平台一张卡片（账号、状态、未读、平台通知开关；点卡片头聊天页只看该平台），同步账号，云端 / 电脑端连接状态。
 * 账号数据取 TabsActivity 的 companion 快照；TabsActivity 拉完账号后调 [render]。
 */
class AccountsPage(private val activity: TabsActivity, private val view: View) : RtHub.Listener {
    private val list = view.findViewById<LinearLayout>(R.id.list_accounts)
    private val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_accounts)
    /**
     * Maps a platform key to that platform's card switch. It is cleared and refilled on every
     * render, so a lookup for a platform that has no card finds nothing.
     */
    private val switches = HashMap<String, SwitchCompat>()
    /**
     * Setting isChecked calls the change listener synchronously, so this flag only needs to be
     * true for the duration of that assignment.
     */
    private var quiet = false   // 代码改开关时不当作用户操作

    init {
        // The spinner is not stopped here; render turns it off once the reloaded snapshot is
        // drawn.
        swipe.setOnRefreshListener { activity.loadAccounts() }
        view.findViewById<View>(R.id.btn_accounts_sync).setOnClickListener { confirmSync() }
        RtHub.addListener(this)
        // Unregisters on ON_DESTROY so RtHub stops calling into views of a destroyed activity.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) RtHub.removeListener(this)
        })
        // Draws the current snapshot and link state at once, so the page is not blank before the
        // first reload or realtime event.
        render()
        renderLink()
    }

    /** 按平台分组重画卡片；有账号不是真在线时“账号”标签亮红点。 */
    fun render() {
        swipe.isRefreshing = false
        list.removeAllViews()
        // Cleared together with the views so that showNotify never updates a switch whose card was
        // just removed.
        switches.clear()
        val all = TabsActivity.accountsSnapshot.values
        view.findViewById<View>(R.id.text_accounts_empty).visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        // The dot on the tab shows when at least one account anywhere lacks 真在线, even if its card
        // is scrolled out of view.
        activity.findViewById<View>(R.id.tab_accounts_dot).visibility = if (all.any { !it.真在线 }) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(activity)
        // The second comparator breaks ties on the key itself. Without it, two platforms with
        // equal Sns.order would compare as equal, and the sorted map would merge them into one
        // card.
        for ((sns, accounts) in all.groupBy { it.sns }.toSortedMap(compareBy({ Sns.order(it) }, { it }))) {
            val card = inflater.inflate(R.layout.item_sns_card, list, false)
            card.findViewById<ImageView>(R.id.img_sns).setImageResource(Sns.icon(sns))
            card.findViewById<TextView>(R.id.text_sns_name).text = Sns.label(activity, sns)
            // The card badge sums the accounts' unread counts: 60 and 50 give 110, which is shown
            // as "99+".
            showUnread(card.findViewById(R.id.text_sns_unread), accounts.sumOf { it.unread })
            // 点卡片头：聊天页只看这个平台，再点看全部。
            card.findViewById<View>(R.id.text_sns_viewing).visibility = if (activity.platform == sns) View.VISIBLE else View.GONE
            card.findViewById<View>(R.id.sns_card_head).setOnClickListener {
                // Tapping the head of the platform already being viewed passes an empty string,
                // which clears the filter instead of selecting it again.
                activity.viewPlatform(if (activity.platform == sns) "" else sns)
            }
            val rows = card.findViewById<LinearLayout>(R.id.sns_card_account_rows)
            for (a in accounts) rows.addView(accountRow(inflater, rows, a))
            val sw = card.findViewById<SwitchCompat>(R.id.switch_sns_notify)
            // The switch must be registered before showNotify runs, because showNotify looks it up
            // in switches and returns early if it is absent.
            switches[sns] = sw
            showNotify(sns, Prefs.snsNotifyOn(activity, sns))
            // Turning the switch on is saved at once. Turning it off first asks for confirmation,
            // and the dialog restores the switch if the user cancels.
            sw.setOnCheckedChangeListener { _, on ->
                if (!quiet) if (on) saveNotify(sns, true) else confirmNotifyOff(sns)
            }
            list.addView(card)
        }
    }

    private fun accountRow(inflater: LayoutInflater, parent: LinearLayout, a: TabsActivity.HomeAccount): View {
        val row = inflater.inflate(R.layout.item_account, parent, false)
        row.findViewById<TextView>(R.id.text_account).text = a.name
        // The first matching case wins, so 真在线 overrides the status string. For example, status
        // "online" without 真在线 shows the host-offline label, and any other status such as "" shows
        // disconnected.
        val state = activity.getString(when {
            a.真在线 -> R.string.badge_online
            a.status == "logged_out" -> R.string.account_state_logged_out
            a.status == "online" -> R.string.account_state_host_offline
            else -> R.string.account_state_disconnected
        })
        // An empty phone falls back to the no-handle text, and the state label is appended after a
        // space.
        row.findViewById<TextView>(R.id.text_account_phone).text =
            a.phone.ifEmpty { activity.getString(R.string.sns_account_no_handle) } + " " +
                activity.getString(R.string.account_status_with_dot, state)
        showUnread(row.findViewById(R.id.text_acc_unread), a.unread)
        return row
    }

    private fun showUnread(badge: TextView, n: Int) {
        // A count of zero or below hides the badge. The text is still set, so a count of 7 reads
        // "7" and 100 reads "99+".
        badge.visibility = if (n > 0) View.VISIBLE else View.GONE
        badge.text = if (n > 99) "99+" else n.toString()
    }

    /** 只改开关显示，不触发监听。 */
    private fun showNotify(sns: String, on: Boolean) {
        // Events for platforms that have no card are ignored.
        val sw = switches[sns] ?: return
        quiet = true
        sw.isChecked = on
        quiet = false
        (sw.parent as View).findViewById<View>(R.id.icon_sns_notify_off).visibility = if (on) View.GONE else View.VISIBLE
    }

    private fun confirmNotifyOff(sns: String) {
        // The dismiss listener fires after every close, including after the positive button. done
        // separates a confirmed turn-off from cancel, back or an outside tap; in those cases the
        // switch, already flipped off by the user, is quietly set back on.
        var done = false
        AlertDialog.Builder(activity)
            .setMessage(R.string.sns_notify_off_confirm)
            .setPositiveButton(R.string.sns_notify_off_btn) { _, _ -> done = true; saveNotify(sns, false) }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { if (!done) showNotify(sns, true) }
            .show()
    }

    /** 先存本地（RtService 据此静音该平台），再报服务端；失败则退回原值。 */
    private fun saveNotify(sns: String, on: Boolean) {
        // The local value is stored before the request, so the new setting takes effect
        // immediately. Only a failed request undoes it.
        Prefs.setSnsNotify(activity, sns, on)
        showNotify(sns, on)
        val body = JSONObject().put("sns", sns).put("enabled", on)
        ApiClient.putJson("/rt/app/sns-notify", body, Session.token(activity)) { ok, _, _ ->
            if (ok) return@putJson
            // The failure path hops to the UI thread before restoring Prefs and the switch to the
            // opposite value and showing the error.
            activity.runOnUiThread {
                Prefs.setSnsNotify(activity, sns, !on)
                showNotify(sns, !on)
                LwHint.show(activity, R.string.sns_notify_save_failed, error = true)
            }
        }
    }

    private fun confirmSync() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.accounts_sync_confirm)
            .setPositiveButton(R.string.accounts_sync_btn) { _, _ -> sync() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 服务端回 `synced`（电脑端报上来的账号数）：>0 报已同步 n 个，0 报没有可同步的。 */
    private fun sync() {
        LwHint.show(activity, R.string.accounts_sync_doing, loading = true)
        ApiClient.syncAccounts(Session.token(activity)) { ok, json, error ->
            activity.runOnUiThread {
                // n defaults to 0 when the reply has no JSON or no "synced" field, so a success
                // without a count reports that there was nothing to sync.
                val n = json?.optInt("synced", 0) ?: 0
                when {
                    !ok -> LwHint.show(activity, error.orEmpty(), error = true)
                    n > 0 -> LwHint.show(activity, activity.getString(R.string.accounts_sync_ok, n))
                    else -> LwHint.show(activity, R.string.accounts_sync_none)
                }
                // Accounts are reloaded only after a successful sync. A failure leaves the list
                // unchanged and shows the server's error text, which may be empty.
                if (ok) activity.loadAccounts()
            }
        }
    }

    /** 云端连接点与文字、电脑端在线状态。 */
    private fun renderLink() {
        // Reads RtHub.connected and RtHub.hostOnline at call time. Both realtime callbacks below
        // redraw from these values rather than from the event data.
        val c = RtHub.connected
        view.findViewById<View>(R.id.dot_cloud).setBackgroundResource(if (c) R.drawable.bg_badge_online else R.drawable.bg_badge_offline)
        view.findViewById<TextView>(R.id.text_cloud_state).setText(if (c) R.string.cloud_connected else R.string.cloud_disconnected)
        view.findViewById<TextView>(R.id.text_host).setText(if (RtHub.hostOnline) R.string.host_connected else R.string.host_offline)
    }

    /**
     * Realtime callbacks may arrive off the UI thread, so the redraw is posted.
     */
    override fun onRtState(connected: Boolean) = activity.runOnUiThread { renderLink() }

    override fun onRtEvent(type: String, data: JSONObject) {
        when (type) {
            "hello.ok", "host.status" -> activity.runOnUiThread { renderLink() }
            // 别的设备改了平台通知开关（RtService 已记进 Prefs）
            "sns.notifyPref" -> {
                val sns = Sns.of(data.opt("sns"))
                // The setting is applied only when "enabled" is an actual Boolean; any other value
                // ends handling. Only the display changes here, because showNotify writes nothing
                // to Prefs.
                val on = data.opt("enabled") as? Boolean ?: return
                activity.runOnUiThread { showNotify(sns, on) }
            }
        }
    }
}
