package com.selrovel.scrm

/** 全屏看图/看视频（界面本体后续补齐）；Item = 聊天里一条图片或视频消息。 */
class MediaViewer {
    class Item(val msgKey: String, val isVideo: Boolean)
}
