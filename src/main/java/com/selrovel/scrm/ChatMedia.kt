package com.selrovel.scrm

/** 聊天页发图片/视频：相册、相机与素材库。 */
internal fun ChatActivity.bindMedia() = Unit
