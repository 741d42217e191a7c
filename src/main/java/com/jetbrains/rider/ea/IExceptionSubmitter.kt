/*
 * Each suspend call goes to the endpoint given and returns a string, while encrypt and decrypt
 * take no endpoint. Callers get the implementation as an application service.
 */
package com.jetbrains.rider.ea

import com.intellij.openapi.application.ApplicationManager

/** Talks to the error-report service at an endpoint: reports, file uploads in parts, logins and the product's versions. */
interface IExceptionSubmitter {
  suspend fun submit(input: String, endpoint: String): String

  /**
   * A file is sent through beginFileUpload, uploadFilePart and endFileUpload, each keyed by report
   * id and file name.
   */
  suspend fun beginFileUpload(reportId: String, fileName: String, endpoint: String): String

  suspend fun uploadFilePart(reportId: String, fileName: String, endpoint: String, data: ByteArray): String

  suspend fun endFileUpload(reportId: String, fileName: String, endpoint: String, bytesTransferred: Int): String

  suspend fun loginWithToken(refreshToken: String, endpoint: String): String

  fun encrypt(data: String): String

  fun decrypt(data: String): String

  suspend fun getVersionsListForProject(project: String, endpoint: String): String

  companion object {
    /**
     * Returns the application service registered for this interface.
     */
    fun getInstance(): IExceptionSubmitter = ApplicationManager.getApplication().getService(IExceptionSubmitter::class.java)
  }
}
