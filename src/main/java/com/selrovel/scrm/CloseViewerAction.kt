/*
 * Wraps the viewer's close call as a no-argument function value.
 */
package com.selrovel.scrm

/** Close the viewer. */
internal class CloseViewerAction(private val viewer: MediaViewer) : () -> Unit {
    override fun invoke() = viewer.close()

}
