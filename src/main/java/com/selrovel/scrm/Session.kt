package com.selrovel.scrm

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * Values live in the private "session" preferences file; every getter returns "" for a key that
 * was never saved or has been cleared.
 */
object Session {
  private const val PREFS = "session"

  fun save(context: Context, token: String, name: String, username: String, company: String) {
    // apply() writes to disk in the background, but the in-memory preferences update at once, so
    // the getters see the new values immediately.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("token", token).putString("name", name)
      .putString("username", username).putString("company", company)
      .apply()
  }

  fun token(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "") ?: ""
  fun name(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("name", "") ?: ""
  fun username(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("username", "") ?: ""
  fun company(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("company", "") ?: ""
  fun clear(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()

  /** `userId` from the local JWT payload (no network). "" if absent. */
  fun userIdOf(token: String): String = try {
    val parts = token.split(".")
    if (parts.size < 2) ""
    else {
      val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
      val obj = JSONObject(payload)
      // userId may arrive as a String or a Number: read it as a string first, then fall back to a long.
      val uidStr = if (obj.isNull("userId")) "" else obj.optString("userId")
      when {
        uidStr.isNotEmpty() -> uidStr
        // Only a positive long counts; 0 or a negative value yields "".
        obj.optLong("userId", 0L) > 0L -> obj.optLong("userId").toString()
        else -> ""
      }
    }
  } catch (_: Exception) { "" }

  /** Cache-owner key from the CURRENT token ("" when signed out): `userId|tenantId`, both read
   *  from the local JWT payload (no network). "" when there is no usable userId. A token whose
   *  userId is present but whose tenantId is absent keys as `uid|`. */
  fun cacheOwner(context: Context): String = cacheOwnerOf(token(context))

  /** Token variant of `cacheOwner`, keyed off the given token rather than the stored one. */
  fun cacheOwnerOf(token: String): String {
    // A signed-out session has no owner, so nothing is keyed to it.
    if (token.isEmpty()) return ""
    val userId = userIdOf(token)
    if (userId.isEmpty()) return ""
    var tenantId = ""
    try {
      val parts = token.split(".")
      if (parts.size >= 2) {
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        val obj = JSONObject(payload)
        // A numeric tenantId comes out as its decimal text, e.g. userId 42 and tenantId 7 key as
        // "42|7".
        if (!obj.isNull("tenantId")) tenantId = obj.optString("tenantId")
      }
    } catch (_: Exception) {}
    return "$userId|$tenantId"
  }

  /** Local JWT payload → `exp` (millis epoch). Returns 0 if unreadable. */
  fun tokenExpMillis(token: String): Long = try {
    val parts = token.split(".")
    if (parts.size < 2) 0L else {
      val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
      // exp is in seconds, so it is scaled to millis, e.g. 1000 becomes 1000000. A missing exp
      // gives 0, the same as an unreadable token.
      JSONObject(json).optLong("exp", 0L) * 1000L
    }
  } catch (_: Exception) { 0L }

  /** The `snsCaps` string entries of the local JWT payload, lowercased; empty if absent or unreadable. */
  fun tokenSnsCaps(token: String): List<String> = try {
    val parts = token.split(".")
    if (parts.size < 2) emptyList() else {
      val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
      // A non-array snsCaps gives an empty list. Non-string entries are dropped and nothing is
      // trimmed, e.g. ["Reply", 3] gives ["reply"].
      val arr = JSONObject(json).optJSONArray("snsCaps") ?: return emptyList()
      (0 until arr.length()).mapNotNull { (arr.opt(it) as? String)?.lowercase() }
    }
  } catch (_: Exception) { emptyList() }
}
