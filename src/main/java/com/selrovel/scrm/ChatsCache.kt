package com.selrovel.scrm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Last-known chat-list snapshot, persisted across process death as a single
 * JSON file written off the main thread.
 *
 * Every load compares the stored owner (taken from the JWT middle segment,
 * base64url, no signature check) to the active token's owner and drops the
 * snapshot on mismatch. Snapshots older than [MAX_AGE_MS] are ignored.
 */
object ChatsCache
{
    private const val FILE = "chats-snapshot.json"

    // 90 days.
    private const val MAX_AGE_MS = 90L * 24 * 3_600_000L

    /** Single-thread worker for all cache file I/O. */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "chats-cache").apply { isDaemon = true }
    }

    private fun file(context: Context) = File(context.filesDir, FILE)

    /** "userId|tenantId" from the JWT middle segment; "" on any failure. */
    private fun ownerOf(token: String): String
    {
        if (token.isEmpty()) return ""
        return try
        {
            val parts = token.split(".")
            // A token without a dot has no payload segment, so the owner is unknown.
            if (parts.size < 2) return ""
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8
            )
            val o = JSONObject(payload)
            val uid = o.optString("userId")
            val tid = o.optString("tenantId")
            // There is no owner without userId; a missing tenantId still counts, giving for
            // example "7|".
            if (uid.isEmpty()) "" else "$uid|$tid"
        }
        catch (_: Exception)
        {
            ""
        }
    }

    /**
     * Persist one snapshot (async). Nothing is written when the token's owner
     * can't be resolved.
     */
    fun save(
        context: Context,
        token: String,
        chats: JSONArray,
        archivedTotal: Int,
        archivedUnreadChats: Int,
        accounts: JSONArray,
        archivedBySns: JSONObject = JSONObject(),
    )
    {
        val owner = ownerOf(token)
        // With no owner, nothing is written, so a later load could never match it anyway.
        if (owner.isEmpty()) return
        // Only the application context is captured, so the queued task never holds an Activity.
        val app = context.applicationContext
        io.execute {
            saveNow(app, owner, chats, archivedTotal, archivedUnreadChats, accounts, archivedBySns)
        }
    }

    /** Write the snapshot for an already-resolved owner. */
    private fun saveNow(
        app: Context, owner: String, chats: JSONArray, archivedTotal: Int,
        archivedUnreadChats: Int, accounts: JSONArray, archivedBySns: JSONObject,
    )
    {
        try
        {
            file(app).writeText(
                JSONObject()
                    .put("owner", owner).put("at", System.currentTimeMillis()).put("chats", chats)
                    .put("archivedTotal", archivedTotal)
                    .put("archivedUnreadChats", archivedUnreadChats)
                    .put("accounts", accounts)
                    .put("archivedBySns", archivedBySns)
                    .toString(),
            )
        }
        catch (e: Exception)
        {
            BlackBox.log("chats.cache-save-fail", e.message?.take(80) ?: "?")
        }
    }

    /** Snapshot for the active token, or null when absent/expired/other-account/wrong-shape. */
    fun load(context: Context, token: String): Snapshot?
    {
        val owner = ownerOf(token)
        if (owner.isEmpty()) return null
        val f = file(context)
        if (!f.exists()) return null
        return try
        {
            val o = JSONObject(f.readText())
            // The owner is checked first, so another account's snapshot is rejected even when it
            // is fresh.
            if (o.optString("owner") != owner)
            {
                return null
            }
            // A missing "at" reads as 0, so the age exceeds the limit and the snapshot is dropped.
            if (System.currentTimeMillis() - o.optLong("at") > MAX_AGE_MS)
            {
                return null
            }
            val chats = o.optJSONArray("chats") ?: return null
            // An empty chat list counts as a miss, not as an empty snapshot.
            if (chats.length() == 0) return null
            Snapshot(
                chats,
                o.optInt("archivedTotal"),
                o.optInt("archivedUnreadChats"),
                o.optJSONArray("accounts") ?: JSONArray(),
                o.optJSONObject("archivedBySns"),
            )
        }
        catch (e: Exception)
        {
            BlackBox.log("chats.cache-load-fail", e.message?.take(80) ?: "?")
            null
        }
    }

    /** Delete the snapshot file. Synchronous; failures are ignored. */
    fun clear(context: Context)
    {
        try
        {
            file(context).delete()
        }
        catch (_: Exception)
        {
        }
    }

    /** Async variant of [load]; [onMain] runs on the main looper.
     *  Null on any miss (absent/expired/other-account). */
    fun loadAsync(context: Context, token: String, onMain: (Snapshot?) -> Unit)
    {
        val app = context.applicationContext
        // The handler is bound to the main looper, so this may be called from any thread.
        val main = Handler(Looper.getMainLooper())
        io.execute {
            // This runs on the io thread, after any save queued before it.
            val snap = load(app, token)
            main.post { onMain(snap) }
        }
    }

    /** The parsed snapshot, holding the stored JSON payloads as they were saved. */
    data class Snapshot(
        val chats: JSONArray,
        val archivedTotal: Int,
        val archivedUnreadChats: Int,
        val accounts: JSONArray,
        val archivedBySns: JSONObject? = null,
    )
}
