package com.jetbrains.rider.utils

import java.util.UUID

object UUIDUtils {
  /** Reads a GUID written as in solution files, `{XXXXXXXX-...}`; the braces may be left out. */
  fun parseCurlyBracketsValue(value: String): UUID =
    UUID.fromString(value.trim().removePrefix("{").removeSuffix("}"))

  /** A GUID that is always the same for the same text. */
  fun createFromString(value: String): UUID = UUID.nameUUIDFromBytes(value.toByteArray(Charsets.UTF_8))
}
