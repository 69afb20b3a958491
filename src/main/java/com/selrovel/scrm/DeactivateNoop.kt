package com.selrovel.scrm

/** No-op deactivate callback. */
internal object DeactivateNoop : () -> Unit {
    /**
     * Shared singleton for callers that need no deactivation work.
     */
    override fun invoke() {}
}
