package com.selrovel.scrm

/** No-op stop-watching callback. */
internal object StopWatchingNoop : () -> Unit {
    /**
     * Shared singleton for callers that have nothing to stop.
     */
    override fun invoke() {}
}
