/*
 * A no-argument callback that does nothing when invoked.
 */
package com.selrovel.scrm

internal object VideoPickedNoOp : () -> Unit { override fun invoke() {} }
