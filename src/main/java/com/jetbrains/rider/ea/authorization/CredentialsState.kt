package com.jetbrains.rider.ea.authorization

import com.jetbrains.rider.utils.XMLStreamHelpers.element
import javax.xml.stream.XMLStreamWriter

/** Who sends a report: a signed-in user (login and refresh token) or, with neither, an anonymous reporter. */
data class CredentialsState(val login: String?, val refreshToken: String?) {
  val isAnonymous: Boolean get() = login == null || refreshToken == null

  /** Writes the credentials element of a report request. */
  fun writeToXml(writer: XMLStreamWriter) {
    with(writer) {
      writeStartElement("Credentials")
      if (isAnonymous) {
        writeAttribute("xsi:type", "AnonymousCredentials")
      }
      else {
        writeAttribute("xsi:type", "RefreshTokenCredentials")
        element("Login", login!!)
        element("RefreshToken", refreshToken!!)
      }
      writeEndElement()
    }
  }

  companion object {
    val ANONYMOUS: CredentialsState = CredentialsState(null, null)
  }
}
