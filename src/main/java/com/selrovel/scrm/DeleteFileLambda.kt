/*
 * Deletes the file at path when invoked; failures and exceptions are ignored.
 */
package com.selrovel.scrm

import java.io.File

internal class DeleteFileLambda(private val path: String) : () -> Unit {
    override fun invoke() { try { File(path).delete() } catch (_: Exception) {} }
}
