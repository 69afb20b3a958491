/*
 * A (Boolean) -> Unit callback that ignores its value and does nothing.
 */
package com.selrovel.scrm

internal object NoOpBooleanLambda : (Boolean) -> Unit { override fun invoke(value: Boolean) {} }
