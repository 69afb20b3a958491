/*
 * Extension readers that turn missing or JSON-null fields into empty or null results.
 */
package com.selrovel.scrm

import org.json.JSONObject

fun JSONObject.cleanString(name: String): String {
    if (isNull(name)) return ""
    val value = optString(name)
    // A literal "null" string also reads as empty.
    return if (value == "null") "" else value
}

/** 原始三态：true/false/null 未设置。字段缺失或 JSON null 都按未设置。 */
fun JSONObject.tristateBoolean(name: String): Boolean? =
    if (!has(name) || isNull(name)) null else optBoolean(name)
