package com.selrovel.scrm.standin

// Part of the stand-in backend (StandInBackend) for tests and the start; not the real server.

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Customer profiles: GET/PUT /customer-profile per chat contact, `customer.profile` on a change. */
internal fun StandInBackend.installProfile() {
    route("GET", "/rt/app/customer-profile") { call ->
        val chat = chat(call.query("accountId"), call.query("contactKey"))
            ?: return@route json(404, fail("联系人不存在").put("code", "NOT_FOUND"))
        json(200, profileOf(chat).put("ok", true))
    }

    route("PUT", "/rt/app/customer-profile") { call ->
        val b = call.body
        val chat = chat(b.optString("accountId"), b.optString("contactKey"))
            ?: return@route json(404, fail("联系人不存在").put("code", "NOT_FOUND"))
        badProfileField(b)?.let { return@route json(400, fail("资料字段无效: $it").put("code", "BAD_FIELD")) }
        chat.profile = normalProfile(b)
        // 保存的那台设备已有答复;同一用户别处登录的设备(其他 token 的 socket)收到事件
        push("customer.profile", profileEvent(chat), exceptToken = call.token)
        json(200, profileOf(chat).put("ok", true))
    }
}

/** A change made elsewhere (another device, the web console): [fields] merge into the contact's
 *  profile, [utcOffsetMinutes] replaces its offset when given, and every socket gets `customer.profile`. */
internal fun StandInBackend.editProfile(
    accountId: String, contactKey: String, fields: JSONObject, utcOffsetMinutes: Int? = null,
) {
    val chat = chat(accountId, contactKey) ?: error("no chat $accountId|$contactKey")
    val merged = JSONObject((chat.profile ?: JSONObject()).toString())
    for (k in fields.keys()) merged.put(k, fields.get(k))
    chat.profile = normalProfile(merged)
    if (utcOffsetMinutes != null) chat.utcOffsetMinutes = utcOffsetMinutes
    push("customer.profile", profileEvent(chat))
}

private val TEXT_LIMITS = mapOf("note" to 60, "mobile" to 32, "email" to 254, "address" to 100, "remark" to 2000)
/** Option fields and their value ranges (gender 0 = unknown; the others null = not chosen). */
private val OPTION_RANGES = mapOf("gender" to 0..2, "activity" to 1..9, "level" to 1..4, "source" to 1..13)

private fun badProfileField(b: JSONObject): String? {
    for ((k, max) in TEXT_LIMITS) if (b.optString(k).length > max) return k
    for ((k, range) in OPTION_RANGES) {
        if (b.isNull(k)) continue
        val v = b.opt(k) as? Int ?: return k
        if (v !in range) return k
    }
    return null
}

/** The stored form: texts trimmed (remark as sent), empty country → null, gender 0 when absent. */
private fun normalProfile(b: JSONObject): JSONObject {
    val p = JSONObject()
    for (k in TEXT_LIMITS.keys) p.put(k, if (b.isNull(k)) "" else b.optString(k).let { if (k == "remark") it else it.trim() })
    p.put("country", b.optString("country").trim().takeIf { !b.isNull("country") && it.isNotEmpty() } ?: JSONObject.NULL)
    p.put("gender", b.optInt("gender", 0))
    for (k in listOf("activity", "level", "source")) p.put(k, if (b.isNull(k)) JSONObject.NULL else b.optInt(k))
    return p
}

/** `profile` (null until first saved), `keyKind` ("lid" for a WhatsApp @lid key) and `localTime`. */
private fun profileOf(chat: StandInBackend.Chat): JSONObject = JSONObject()
    .put("profile", chat.profile?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
    .put("keyKind", if (chat.contactKey.endsWith("@lid")) "lid" else "phone")
    .put("localTime", localTimeOf(chat.utcOffsetMinutes))

private fun profileEvent(chat: StandInBackend.Chat): JSONObject = profileOf(chat)
    .put("accountId", chat.accountId)
    .put("chatRef", JSONObject().put("contactKey", chat.contactKey))

/** From the contact's UTC offset: unknown → `{ok:false}`; a fixed offset never expires (validUntil null). */
private fun localTimeOf(offset: Int?): JSONObject {
    if (offset == null) return JSONObject().put("ok", false)
    val label = "UTC" + (if (offset < 0) "-" else "+") + abs(offset) / 60 +
        (if (abs(offset) % 60 != 0) String.format(Locale.ROOT, ":%02d", abs(offset) % 60) else "")
    val t = Instant.now().atOffset(ZoneOffset.ofTotalSeconds(offset * 60))
    val line = String.format(Locale.ROOT, "当地时间 %d-%02d-%02d %02d:%02d", t.year, t.monthValue, t.dayOfMonth, t.hour, t.minute)
    return JSONObject().put("ok", true).put("offsetMinutes", offset).put("label", label)
        .put("validUntil", JSONObject.NULL).put("lines", JSONArray().put(line).put(label))
}
