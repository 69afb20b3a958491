package com.selrovel.scrm

/** 全屏看图/看视频（界面本体后续补齐）；Item = 聊天里一条图片或视频消息。 */
class MediaViewer {
    class Item(val msgKey: String, val isVideo: Boolean)

    companion object {
        /** 聊天页点开图片/视频：在 items 上从 startKey 那一项开始看。 */
        fun open(act: ChatActivity, accountId: String, contactKey: String, contactTitle: String, items: List<Item>, startKey: String) = Unit
    }
}
