package com.jetbrains.rider.utils

object EnvironmentUtils {
  private val variable = """\$\(([^)]+)\)|%([^%\s]+)%""".toRegex()

  /**
   * Replaces `$(NAME)` and `%NAME%` by the value from [properties], else from [environment];
   * a variable found in neither stays as written.
   */
  fun expandVariables(text: String?, environment: Map<String, String>, properties: Map<String, String>): String? {
    if (text == null) return null
    return variable.replace(text) { match ->
      val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
      properties[name] ?: environment[name] ?: match.value
    }
  }
}
