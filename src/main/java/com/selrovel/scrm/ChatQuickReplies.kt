package com.selrovel.scrm

/** 聊天页的快捷回复与联系人标签。 */
internal fun ChatActivity.bindQuickReplies() = Unit
