/*
 * Answers the backend in two suspend calls: isWritable asks the virtual file system, and
 * makeWritable changes permissions on disk. Both are open for subclasses, and getInstance returns
 * the registered application service.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rider.model.MakeWritableRequest
import com.jetbrains.rider.model.MakeWritableResponse
import com.jetbrains.rider.model.RdMakeWritableResultKind
import java.io.File

/** Answers the backend's questions whether files may be written, and makes them writable when it asks. */
open class RiderEnsureWritableHandler {
  open suspend fun isWritable(session: ClientAppSession, path: String): Boolean {
    // A path that has no virtual file counts as writable.
    return LocalFileSystem.getInstance().findFileByPath(path)?.isWritable ?: true
  }

  open suspend fun makeWritable(session: ClientAppSession, req: MakeWritableRequest): MakeWritableResponse {
    // Every path is tried and the failures are collected, so one failure does not stop the rest.
    val failed = req.paths.filter { path ->
      val file = File(path)
      // A missing file fails without any attempt, and a false result from setWritable means the
      // permission was not changed.
      !file.exists() || !file.setWritable(true)
    }
    // For example, paths a and b where only b fails give FAILED with the message "Cannot make
    // writable: b".
    return if (failed.isEmpty()) MakeWritableResponse(null, RdMakeWritableResultKind.SUCCESS)
    else MakeWritableResponse("Cannot make writable: ${failed.joinToString()}", RdMakeWritableResultKind.FAILED)
  }

  companion object {
    fun getInstance(application: Application): RiderEnsureWritableHandler = application.service()
  }
}
