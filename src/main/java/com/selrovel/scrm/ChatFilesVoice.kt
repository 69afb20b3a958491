package com.selrovel.scrm

/** 聊天页的文件与语音：发文件、打开文档、录音、播放与转文字。 */
internal fun ChatActivity.bindFilesVoice() = Unit
