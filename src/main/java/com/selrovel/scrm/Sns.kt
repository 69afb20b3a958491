package com.selrovel.scrm

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** SNS platform of an inbox row: platform constants, capability names and defaults, and the
 *  locally learned account → platform map. */
object Sns {
  const val WHATSAPP = "whatsapp"
  const val TELEGRAM = "telegram"
  /** Every SNS this client resolves. */
  val KNOWN = listOf(WHATSAPP, TELEGRAM)

  /** Position of a platform in the account rail; unknown platforms sort last. */
  fun order(sns: String): Int = DESKTOP_ORDER.indexOf(sns).let { if (it < 0) DESKTOP_ORDER.size else it }

  const val CAP_SEND_MESSAGE = "send_message"
  const val CAP_REPLY = "reply"
  const val CAP_MARK_READ = "mark_read"
  const val CAP_MARK_UNREAD = "mark_unread"
  const val CAP_SET_ARCHIVE = "set_archive"
  const val CAP_SET_MUTE = "set_mute"
  const val CAP_SET_PIN = "set_pin"
  const val CAP_PIN_LOCAL = "pin_local"
  const val CAP_DELETE_MESSAGE = "delete_message"
  const val CAP_SEND_QUICK_MEDIA = "send_quick_media"
  const val CAP_SEND_IMAGE = "send_image"
  const val CAP_SEND_VIDEO = "send_video"
  const val CAP_SEND_FILE = "send_file"
  const val CAP_SEND_VOICE = "send_voice"
  const val CAP_ADD_CONTACT = "add_contact"
  const val CAP_UNREAD_COUNT = "unread_count"

  /**
   * This list covers more platforms than KNOWN; order() is its only user.
   */
  private val DESKTOP_ORDER = listOf(
    "whatsapp", "line", "telegram", "zalo", "messenger",
    "facebook", "meta", "instagram", "tiktok", "x",
  )

  /** Fallback capability set for WhatsApp (and an unknown/empty platform). */
  private val WHATSAPP_DEFAULT = setOf(
    CAP_SEND_MESSAGE, CAP_REPLY, CAP_MARK_READ, CAP_MARK_UNREAD, CAP_SET_ARCHIVE,
    CAP_SET_MUTE, CAP_PIN_LOCAL, CAP_DELETE_MESSAGE, CAP_SEND_QUICK_MEDIA, CAP_SEND_IMAGE, CAP_SEND_VIDEO,
    CAP_SEND_FILE, CAP_SEND_VOICE, CAP_ADD_CONTACT, CAP_UNREAD_COUNT,
  )

  /** Fallback for any other platform: send + read-state only. */
  private val NEW_PLATFORM_DEFAULT: Set<String> = setOf(CAP_SEND_MESSAGE, CAP_MARK_READ)

  /** capabilities wire body `{ "sns": [...] }` — the platforms in [KNOWN]. */
  @Throws(JSONException::class)
  fun capsBody(): JSONObject = JSONObject().put("sns", JSONArray(KNOWN))

  /** The [KNOWN] catalog joined with commas, used as a change signal. */
  fun capsSig(): String = KNOWN.joinToString(",")

  /** Default capability set for a platform: WhatsApp's full set for WhatsApp or an empty
   *  platform, else send + read-state. */
  fun defaultCaps(sns: String): Set<String> =
    if (sns.isEmpty() || sns == WHATSAPP) WHATSAPP_DEFAULT
    else NEW_PLATFORM_DEFAULT

  /** Parse a `snsCaps` wire array into a capability set (trimmed, blanks and non-strings
   * skipped). null when the value is not an array. */
  fun capsOf(raw: Any?): Set<String>? {
    // null means the value was not an array. An empty array gives an empty set, not null.
    val arr = raw as? JSONArray ?: return null
    val out = HashSet<String>()
    for (i in 0 until arr.length()) {
      // Case is kept here, unlike Session.tokenSnsCaps, which lowercases.
      val op = (arr.opt(i) as? String)?.trim()
      if (!op.isNullOrEmpty()) out.add(op)
    }
    return out
  }
  /** Normalize a wire `sns` value (trim + lowercase). Non-string -> "". */
  fun of(raw: Any?): String = (raw as? String)?.trim()?.lowercase() ?: ""

  /** User-visible SNS label (provider token -> localized name). Unknown tokens are returned as-is. */
  fun label(context: Context, sns: String): String = when (sns) {
    WHATSAPP -> context.getString(R.string.sns_whatsapp)
    TELEGRAM -> context.getString(R.string.sns_telegram)
    else -> sns
  }

  /** Rail/account glyph; anything but Telegram uses the WhatsApp glyph. */
  fun icon(sns: String): Int = when (sns) {
    TELEGRAM -> R.drawable.ic_sns_telegram
    else -> R.drawable.ic_sns_whatsapp
  }

  /** Display title of a thread: the title if present, else contactKey for WhatsApp (or an empty
   *  platform), else the localized untitled fallback. */
  fun titleOr(title: String, contactKey: String, sns: String, untitled: String): String =
    if (title.isNotEmpty()) title else if (sns.isEmpty() || sns == WHATSAPP) contactKey else untitled

  // Per-account platform map learned locally from seen messages, persisted in Prefs and
  // reloaded whenever the current cache owner (user+tenant) changes.
  private val accountSns = ConcurrentHashMap<String, String>()
  @Volatile
  private var loadedFor = "" // cacheOwner the in-memory map was loaded for ("" = none yet)

  /** Rebind the in-memory map to the CURRENT login owner, replacing it with that owner's
   *  persisted map when the owner changed. */
  private fun ensureLoaded(context: Context) {
    // The owner is re-read from the stored token on every call, so a change of user or tenant
    // swaps the map on the next access. While signed out before any load, both values are "" and
    // nothing is loaded.
    val owner = Session.cacheOwner(context)
    // Lock-free fast path; loadedFor is volatile, so this check sees the latest owner.
    if (owner == loadedFor) return
    synchronized(this) {
      if (owner == loadedFor) return
      accountSns.clear()
      accountSns.putAll(Prefs.accountSnsMap(context))
      // loadedFor is set last, so a fast-path reader never skips loading before the map is filled.
      loadedFor = owner
    }
  }

  /** Record that [sns] is the platform of account [accountId]. No-ops (and skips the prefs
   *  write) for a blank accountId, a blank sns, or an unchanged mapping. */
  fun noteAccount(context: Context, accountId: String, sns: String) {
    if (accountId.isEmpty() || sns.isEmpty()) return
    ensureLoaded(context)
    // put returns the previous value; an equal value means nothing changed. Otherwise a snapshot
    // copy of the whole map is persisted.
    if (accountSns.put(accountId, sns) == sns) return
    Prefs.setAccountSnsMap(context, HashMap(accountSns))
  }

  /** The account's recorded platform; defaults to WhatsApp for an account never seen. */
  fun ofAccount(context: Context, accountId: String): String {
    ensureLoaded(context)
    return accountSns[accountId] ?: WHATSAPP
  }
}
