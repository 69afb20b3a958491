package com.selrovel.scrm

/** 聊天操作仓库：目前没有在途状态，登出清场时调用 [reset]。 */
object ChatOpsRepo {
    /** 登出时清空（尚无在途状态）。 */
    fun reset() = Unit
}
