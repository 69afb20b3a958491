/*
 * Keeps an in-memory, lock-guarded map of outgoing send tasks keyed by task id, moves each one
 * from sending to sent or failed, and reports every change through onChanged. Callers enqueue a
 * task, then mark it submitted or queued. RtHub events set the final state: "task.result" updates
 * the entry and "hello.ok" resubmits entries that are still sending. Entries that can be resent
 * are written to a JSON file on a single-thread executor and read back at init only when the
 * stored owner matches the current cache owner. A 60-second main-thread timer flags entries that
 * are still sending as slow, and finished entries are swept on enqueue after ten minutes.
 */
package com.selrovel.scrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// 发送任务队列：跟踪 task.result 状态（done|dispatched|queued|skipped|failed）。
object SendQueue : RtHub.Listener {

    /**
     * Fields are changed under the SendQueue lock; toJson stores only some of them, so doneAt,
     * slow, the result fields and voiceDuration are lost on restore.
     */
    data class Intent(
        val taskId: String,
        val accountId: String,
        val contactKey: String,
        val kind: String,
        var state: String = "sending",   // sending / failed / sent
        var note: String = "",
        var doneAt: Long = 0L,
        var reported: Boolean = false,
        var slow: Boolean = false,        // 入队超过60s仍在发送中
        var resultMsgKey: String = "",    // done时后端返回的 msgKey
        var resultSentText: String = "",
        var resultSourceText: String = "",
        var resultAt: String = "",
        var voiceDuration: Int = 0,
        var quotedJson: String = "",
        var pendingText: String = "",
        var pendingSource: String = "",
        var resubmitJson: String = "",
        var submitted: Boolean = false,
        var queuedLogged: Boolean = false   // 不落盘
    )

    /**
     * Insertion order makes pendingOf and consumeFailures return tasks in enqueue order, and
     * re-enqueueing an existing taskId replaces the value but keeps its original position.
     */
    private val items = LinkedHashMap<String, Intent>()          // taskId → Intent
    /**
     * Set by init; persist and restore return at once while it is null.
     */
    @Volatile private var app: Context? = null
    // 发送队列变化回调，参数=taskId
    @Volatile var onChanged: ((String) -> Unit)? = null

    // 60s 慢提示超时：主线程 Handler.postDelayed
    private val timeoutHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on the main looper 60s after enqueue or restore; the timer is never cancelled, so a
     * task that was removed or already has a result is simply ignored here, and the callback fires
     * outside the lock.
     */
    private fun onPendingTimeout(taskId: String) {
        val item = synchronized(this) {
            val it = items[taskId] ?: return
            if (it.state != "sending") return   // 已出结果
            it.slow = true
            it
        }
        BlackBox.log("send.slow", "task=${taskId} kind=${item.kind}")
        onChanged?.invoke(taskId)
    }

    /**
     * Sweeping first drops stale finished entries before the new one is added; only tasks with
     * pending text get the slow timer.
     */
    fun enqueue(intent: Intent) {
        synchronized(this) {
            sweep()
            items[intent.taskId] = intent
            if (intent.pendingText.isNotEmpty()) {
                val taskId = intent.taskId
                timeoutHandler.postDelayed({ onPendingTimeout(taskId) }, 60_000L)
            }
        }
        persist()
    }

    /**
     * Persists only when the flag flips from false to true; an unknown or already-submitted id is
     * a no-op.
     */
    fun markSubmitted(taskId: String) {
        var changed = false
        synchronized(this) {
            items[taskId]?.let { intent ->
                if (!intent.submitted) {
                    intent.submitted = true
                    changed = true
                }
            }
        }
        if (changed) persist()
    }

    /**
     * queuedLogged makes this log once per task; restored entries have it preset, so they never
     * log here.
     */
    fun markQueued(taskId: String) {
        val intent = synchronized(this) {
            val intent = items[taskId] ?: return@synchronized null
            if (intent.queuedLogged) return@synchronized null
            intent.queuedLogged = true
            intent
        } ?: return
        BlackBox.log("send.queued", "task=${taskId.take(12)} kind=${intent.kind}", true)
    }

    /**
     * Takes the lock separately from withdraw, so the answer can be stale by the time withdraw
     * runs; withdraw repeats the same check itself.
     */
    @Synchronized
    fun canWithdraw(taskId: String): Boolean {
        val intent = items[taskId] ?: return false
        return intent.state == "sending" && !intent.submitted
    }

    // 撤回尚未提交的发送中任务：只移除本地记录。
    fun withdraw(taskId: String): Boolean {
        // Removal is refused once the backend may have the task (submitted) or a result has
        // arrived.
        val removed = synchronized(this) {
            val intent = items[taskId] ?: return@synchronized false
            if (intent.state != "sending" || intent.submitted) return@synchronized false
            items.remove(taskId)
            true
        }
        if (removed) {
            BlackBox.log("send.withdraw", "task=${taskId.take(12)}")
            persist()
        }
        return removed
    }

    /**
     * A blank note keeps the earlier note, and doneAt starts the ten-minute sweep clock; the file
     * is persisted before listeners are told.
     */
    fun markLocalFailure(taskId: String, note: String = "") {
        val intent = synchronized(this) {
            val intent = items[taskId] ?: return
            intent.state = "failed"
            if (note.isNotEmpty()) intent.note = note
            intent.doneAt = SystemClock.elapsedRealtime()
            intent
        }
        persist()
        BlackBox.log("send.local-fail", "task=${intent.taskId} kind=${intent.kind}")
        onChanged?.invoke(intent.taskId)
    }

    /**
     * Must run before enqueue for anything to be saved; restore reads the file synchronously on
     * the caller's thread.
     */
    fun init(context: Context) {
        app = context.applicationContext
        restore()
    }

    private const val QUEUE_FILE = "send-queue.json"

    /**
     * doneAt is not stored, so restore derives it from the state it reads back.
     */
    private fun Intent.toJson(): JSONObject = JSONObject()
        .put("taskId", taskId).put("accountId", accountId).put("contactKey", contactKey)
        .put("kind", kind).put("state", state).put("note", note).put("reported", reported)
        .put("quotedJson", quotedJson).put("pendingText", pendingText)
        .put("pendingSource", pendingSource).put("resubmitJson", resubmitJson)
        .put("submitted", submitted)

    // 只持久化带待发文本和重发信息、且尚未发送成功的任务；写盘在单线程执行器上进行。
    private val diskExecutor = Executors.newSingleThreadExecutor()

    /**
     * The snapshot is built and handed to diskExecutor under the lock, so writes keep the order in
     * which snapshots were taken. With no owner or nothing to keep, the file is deleted instead.
     */
    private fun persist() {
        val ctx = app ?: return
        val accountId = Session.cacheOwner(ctx)
        synchronized(this) {
            // Only resendable tasks are kept, for example a task with pendingText "hi" but an
            // empty resubmitJson is not written, and sent tasks are always left out.
            val items = this.items.values
                .filter { it.pendingText.isNotEmpty() && it.resubmitJson.isNotEmpty() && it.state != "sent" }
                .map { it.toJson() }
            // Queuing the write while still holding the lock keeps disk writes in the same order
            // as their snapshots.
            diskExecutor.execute {
                try {
                    val file = File(ctx.filesDir, QUEUE_FILE)
                    // Deleting on an empty list or empty owner means a later restore finds no
                    // stale queue.
                    if (items.isEmpty() || accountId.isEmpty()) { file.delete(); return@execute }
                    val tmp = File(ctx.filesDir, "$QUEUE_FILE.tmp")
                    tmp.writeText(JSONObject().put("owner", accountId).put("items", JSONArray(items)).toString())
                    // If the rename onto an existing file fails, the target is deleted and the
                    // rename tried once more.
                    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                } catch (e: Exception) {
                    BlackBox.log("send.persist-fail", (e.message ?: e.javaClass.simpleName).take(60))
                }
            }
        }
    }

    private fun restore() {
        val ctx = app ?: return
        try {
            val file = File(ctx.filesDir, QUEUE_FILE)
            if (!file.exists()) return
            val root = JSONObject(file.readText())
            val owner = Session.cacheOwner(ctx)
            // A file written for another owner, or with no current owner, is discarded rather than
            // restored.
            if (owner.isEmpty() || root.optString("owner") != owner) { file.delete(); return }
            val arr = root.optJSONArray("items") ?: return
            val now = SystemClock.elapsedRealtime()
            var restored = 0
            synchronized(this) {
                for (i in 0 until arr.length()) {
                    val j = arr.optJSONObject(i) ?: continue
                    val taskId = j.optString("taskId")
                    if (taskId.isEmpty()) continue
                    // Live entries already in memory win over the stored copy.
                    if (items.containsKey(taskId)) continue
                    val failedBeforeDeath = j.optString("state") == "failed"
                    val intent = Intent(
                        taskId, j.optString("accountId"), j.optString("contactKey"),
                        j.optString("kind", "text")
                    ).apply {
                        // Any stored state other than failed comes back as sending, since sent
                        // tasks are never written.
                        state = if (failedBeforeDeath) "failed" else "sending"
                        note = j.optString("note")
                        reported = j.optBoolean("reported", false)
                        // 失败任务的保留期从恢复时刻起算
                        doneAt = if (failedBeforeDeath) now else 0L
                        quotedJson = j.optString("quotedJson")
                        pendingText = j.optString("pendingText")
                        pendingSource = j.optString("pendingSource")
                        resubmitJson = j.optString("resubmitJson")
                        submitted = j.optBoolean("submitted", false)
                        queuedLogged = true
                    }
                    items[taskId] = intent
                    // Only entries brought back as sending get a fresh 60s slow timer.
                    if (!failedBeforeDeath) {
                        timeoutHandler.postDelayed({ onPendingTimeout(taskId) }, 60_000L)
                    }
                    restored++
                }
            }
            if (restored > 0) BlackBox.log("send.restore", "n=$restored")
        } catch (e: Exception) {
            BlackBox.log("send.restore-fail", (e.message ?: e.javaClass.simpleName).take(60))
        }
    }

    // 重连后重投仍在发送中且带重发信息的任务。
    private fun resubmitInflight() {
        // Targets are copied under the lock and sent outside it, so RtHub.send never runs while
        // the queue is locked; already-submitted tasks are sent again too.
        val targets = synchronized(this) {
            items.values.filter { it.state == "sending" && it.resubmitJson.isNotEmpty() }
        }
        var changed = false
        for (intent in targets) {
            // A task whose resubmitJson does not parse is skipped without being logged.
            val payload = try { JSONObject(intent.resubmitJson) } catch (e: Exception) { continue }
            val sent = RtHub.send("task.submit", payload)
            if (sent && !intent.submitted) {
                synchronized(this) {
                    intent.submitted = true
                    changed = true
                }
            }
            BlackBox.log("send.resubmit", "task=${intent.taskId} sent=${sent}")
        }
        if (changed) persist()
    }

    /**
     * Returns the live mutable entry, not a copy.
     */
    @Synchronized
    fun intentOf(taskId: String): Intent? = items[taskId]

    @Synchronized
    fun hasSending(accountId: String, contactKey: String): Boolean =
        items.values.any { it.state == "sending" && it.accountId == accountId && it.contactKey == contactKey }

    // 发送中但没有待发文本气泡的任务。
    @Synchronized
    fun hasSendingNoBubble(accountId: String, contactKey: String): Boolean =
        items.values.any {
            it.state == "sending" && it.pendingText.isEmpty() &&
                it.accountId == accountId && it.contactKey == contactKey
        }

    /**
     * Each failure is returned at most once because reported is set here; that flag reaches disk
     * only on the next persist.
     */
    @Synchronized
    fun consumeFailures(accountId: String, contactKey: String): List<Intent> {
        val hits = items.values.filter {
            it.state == "failed" && !it.reported && it.accountId == accountId && it.contactKey == contactKey
        }
        hits.forEach { it.reported = true }
        return hits
    }

    // 取出本联系人带待发文本、尚未发送成功的任务（sending/failed），
    // 不标记 reported、不移除（置位由 consumeFailures 负责）。
    @Synchronized
    fun pendingOf(accountId: String, contactKey: String): List<Intent> =
        items.values.filter {
            // Failed entries stay listed here until removed, even after consumeFailures has
            // reported them.
            it.pendingText.isNotEmpty() && it.state != "sent" && it.accountId == accountId && it.contactKey == contactKey
        }

    fun remove(taskId: String) {
        synchronized(this) { items.remove(taskId) }
        // Persists even when the id was not present.
        persist()
    }

    /**
     * Clears memory and deletes the file without writing a snapshot; if init never ran, only
     * memory is cleared.
     */
    fun reset() {
        synchronized(this) { items.clear() }
        val ctx = app ?: return
        diskExecutor.execute {
            try {
                File(ctx.filesDir, QUEUE_FILE).delete()
            } catch (e: Exception) {
            }
        }
    }

    private fun sweep() {
        val now = SystemClock.elapsedRealtime()
        // Example: a task sent at doneAt=1,000,000 is removed by an enqueue at 1,600,001 but kept
        // at 1,600,000, since the check is strictly greater; failed entries go only once reported
        // and only when they carry no pending text.
        items.entries.removeAll {
            it.value.doneAt != 0L && now - it.value.doneAt > 600_000L &&
                (it.value.state != "failed" || it.value.reported) &&
                (it.value.state != "failed" || it.value.pendingText.isEmpty()) // 带待发文本的失败气泡不因超时消失
        }
    }

    override fun onRtEvent(type: String, data: JSONObject) {
        // 重连后重投
        if (type == "hello.ok") {
            // Reconnection is handled here, not in onRtState.
            resubmitInflight()
            return
        }
        if (type != "task.result") return
        val taskId = data.optString("taskId")
        if (taskId.isEmpty()) return
        // Events for tasks that are not in the queue are dropped before anything is persisted.
        val intent = synchronized(this) { items[taskId] } ?: return   // 非队列任务忽略
        synchronized(this) {
            // Any result, even an unknown status, marks the task submitted, so it can no longer be
            // withdrawn.
            intent.submitted = true
            when (data.optString("status")) {
                "done" -> {
                    intent.state = "sent"
                    intent.note = cleanString(data, "error")
                    intent.doneAt = SystemClock.elapsedRealtime()
                    intent.resultMsgKey = data.optString("msgKey")
                    intent.resultSentText = cleanString(data, "sentText")
                    intent.resultSourceText = cleanString(data, "sourceText")
                    intent.resultAt = data.optString("at")
                    // The done case hands the backend msgKey to Outbox.promote, and the failed
                    // case calls Outbox.drop.
                    Outbox.promote(taskId, intent.kind, intent.accountId, intent.resultMsgKey)
                }
                "failed", "skipped" -> {
                    intent.state = "failed"
                    intent.note = cleanString(data, "error")
                    intent.doneAt = SystemClock.elapsedRealtime()
                    Outbox.drop(taskId)
                    BlackBox.log("send.task-fail", "task=${taskId} kind=${intent.kind} status=${data.optString("status")} err=${intent.note.take(80)}")
                }
                // dispatched / queued / sending：仍在流转，继续显示发送中
                "dispatched", "queued", "sending" -> intent.state = "sending"
            }
        }
        // A sent entry falls out of the file here, because persist filters out state sent.
        persist()
        onChanged?.invoke(taskId)
    }

    override fun onRtState(connected: Boolean) {}
}
