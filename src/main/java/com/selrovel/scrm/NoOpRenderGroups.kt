/*
 * Render-groups action that does nothing when invoked.
 */
package com.selrovel.scrm

/** renderGroups 的初始空实现。 */
internal object NoOpRenderGroups : () -> Unit {
    override fun invoke() = Unit
}
