/*
 * Keeps a fixed, ordered table that pairs language codes with Chinese display names, and maps a
 * code back to its name by scanning that table. Callers can list the languages in a set order and
 * can label a stored code.
 */
package com.selrovel.scrm

/**
 * As a singleton, the table is built once on first access and shared by every caller. Iteration
 * follows the list order as written, and nothing here sorts or removes duplicates from it.
 */
object Langs {
    // Ordered list of (language code, 中文名).
    val ALL: List<Pair<String, String>> = listOf(
        "en" to "英语", "zh-CN" to "中文简体", "zh-TW" to "中文繁体", "yue" to "粤语",
        "es" to "西班牙语", "ar" to "阿拉伯语", "fr" to "法语", "de" to "德语",
        "ru" to "俄语", "ja" to "日语", "ko" to "韩语", "pt" to "葡萄牙语",
        "it" to "意大利语", "hi" to "印地语", "id" to "印尼语", "vi" to "越南语",
        "th" to "泰语", "tr" to "土耳其语", "nl" to "荷兰语", "pl" to "波兰语",
        "af" to "南非荷兰语", "sq" to "阿尔巴尼亚语", "am" to "阿姆哈拉语", "hy" to "亚美尼亚语",
        "as" to "阿萨姆语", "ay" to "艾马拉语", "az" to "阿塞拜疆语", "bm" to "班巴拉语",
        "eu" to "巴斯克语", "be" to "白俄罗斯语", "bn" to "孟加拉语", "bho" to "博杰普尔语",
        "bs" to "波斯尼亚语", "bg" to "保加利亚语", "ca" to "加泰罗尼亚语", "ceb" to "宿务语",
        "ny" to "齐切瓦语", "co" to "科西嘉语", "hr" to "克罗地亚语", "cs" to "捷克语",
        "da" to "丹麦语", "dv" to "迪维希语", "doi" to "多格来语", "dz" to "宗卡语",
        "eo" to "世界语", "et" to "爱沙尼亚语", "ee" to "埃维语", "fil" to "菲律宾语",
        "fi" to "芬兰语", "fy" to "弗里西语", "gl" to "加利西亚语", "ka" to "格鲁吉亚语",
        "el" to "希腊语", "gn" to "瓜拉尼语", "gu" to "古吉拉特语", "ht" to "海地克里奥尔语",
        "ha" to "豪萨语", "haw" to "夏威夷语", "he" to "希伯来语", "hmn" to "苗语",
        "hu" to "匈牙利语", "is" to "冰岛语", "ig" to "伊博语", "ilo" to "伊洛卡诺语",
        "ga" to "爱尔兰语", "jw" to "爪哇语", "kn" to "卡纳达语", "kk" to "哈萨克语",
        "km" to "高棉语", "rw" to "卢旺达语", "gom" to "孔卡尼语", "kri" to "克里奥语",
        "ku" to "库尔德语", "ckb" to "库尔德语（索拉尼）", "ky" to "吉尔吉斯语", "lo" to "老挝语",
        "la" to "拉丁语", "lv" to "拉脱维亚语", "ln" to "林加拉语", "lt" to "立陶宛语",
        "lg" to "卢干达语", "lb" to "卢森堡语",
        "mk" to "马其顿语", "mai" to "迈蒂利语", "mg" to "马尔加什语", "ms" to "马来语",
        "ml" to "马拉雅拉姆语", "mt" to "马耳他语", "mi" to "毛利语", "mr" to "马拉地语",
        "mni-Mtei" to "曼尼普尔语", "lus" to "米佐语", "mn" to "蒙古语", "my" to "缅甸语",
        "ne" to "尼泊尔语", "no" to "挪威语", "or" to "奥里亚语", "om" to "奥罗莫语",
        "ps" to "普什图语", "fa" to "波斯语", "pa" to "旁遮普语", "qu" to "克丘亚语",
        "ro" to "罗马尼亚语", "sm" to "萨摩亚语", "sa" to "梵语", "gd" to "苏格兰盖尔语",
        "sr" to "塞尔维亚语", "st" to "塞索托语", "sn" to "修纳语", "sd" to "信德语",
        "si" to "僧伽罗语", "sk" to "斯洛伐克语", "sl" to "斯洛文尼亚语", "so" to "索马里语",
        "su" to "巽他语", "sw" to "斯瓦希里语", "sv" to "瑞典语", "tg" to "塔吉克语",
        "ta" to "泰米尔语", "tt" to "鞑靼语", "te" to "泰卢固语", "ti" to "提格利尼亚语",
        "ts" to "聪加语", "tk" to "土库曼语", "ak" to "契维语", "uk" to "乌克兰语",
        "ur" to "乌尔都语", "ug" to "维吾尔语", "uz" to "乌兹别克语", "cy" to "威尔士语",
        "xh" to "科萨语", "yi" to "意第绪语", "yo" to "约鲁巴语", "zu" to "祖鲁语"
    )

    /**
     * Scans ALL from the start and returns the name of the first pair whose code equals the
     * argument exactly, case included, so a repeated code would resolve to its earliest entry. The
     * cost grows with the list length. An unknown code comes back unchanged rather than null:
     * labelOf("ja") gives "日语", while labelOf("JA") returns "JA" and labelOf("xx") returns "xx".
     */
    fun labelOf(code: String): String = ALL.firstOrNull { it.first == code }?.second ?: code
}
