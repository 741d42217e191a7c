package com.jetbrains.rider.settings.naming

import com.jetbrains.rider.model.NamingStyleKinds

/** The text a naming style is shown as, and back. */
class NamingStyleKindsConverter {
  fun convert(kind: NamingStyleKinds): String = kind.name

  fun convertBack(text: String): NamingStyleKinds = NamingStyleKinds.valueOf(text)
}
