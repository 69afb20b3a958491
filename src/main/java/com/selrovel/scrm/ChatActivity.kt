package com.selrovel.scrm

import androidx.appcompat.app.AppCompatActivity

/** 单个聊天界面（界面本体后续补齐）；activeChatKey = 前台聊天的 "accountId|contactKey"，RtService 据此跳过通知。 */
class ChatActivity : AppCompatActivity() {
    companion object {
        @Volatile var activeChatKey: String? = null
    }
}
