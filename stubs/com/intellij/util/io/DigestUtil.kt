// Stand-in for the host platform's DigestUtil: message digests as hex strings.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic
  fun sha1Hex(input: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(input).joinToString("") { "%02x".format(it) }

  @JvmStatic
  fun sha256Hex(input: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(input).joinToString("") { "%02x".format(it) }

  @JvmStatic
  fun md5(): MessageDigest = MessageDigest.getInstance("MD5")
}
