package com.selrovel.scrm

import org.json.JSONObject

/**
 * Two-argument form of [JSONObject.cleanString]: "" for a missing key, a JSON null or the literal
 * "null". It lives apart from JsonUtil.kt because both compile to the same JVM signature.
 */
fun cleanString(obj: JSONObject, name: String): String = obj.cleanString(name)
