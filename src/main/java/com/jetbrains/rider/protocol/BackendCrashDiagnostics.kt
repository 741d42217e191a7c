package com.jetbrains.rider.protocol

import com.intellij.openapi.extensions.ExtensionPointName

class BackendCrashDiagnostics {

  companion object {
    val EP_NAME: ExtensionPointName<BackendCrashAnalyzer> = ExtensionPointName.create("com.intellij.rider.backendCrashAnalyser")

    /**
     * Tries to extract sensible reasons why dotnet backend crashed from output.
     *
     * If the first line is a command line containing " --runtimeconfig",
     * it goes from bottom of output and finds lines starting with "<command>: " or "Process terminated. "
     * and extracts what goes after this startsWith part up to maxErrors number of lines
     *
     * @return extracted lines in original order
     */
    fun extractCrashReasons(lines: List<String>, maxErrors: Int = 3): List<String> {
      val firstLine = lines.firstOrNull() ?: return emptyList()
      // Without this marker the output is not treated as a backend command line, so nothing is
      // extracted.
      val endIndex = firstLine.indexOf(" --runtimeconfig")
      if (endIndex < 0) return emptyList()

      // The command part before the flag, e.g. "dotnet Backend.dll", becomes the prefix "dotnet
      // Backend.dll: ".
      val prefixes = listOf(
        "${firstLine.substring(0, endIndex).trim()}: ",
        "Process terminated. "
      )

      // Scanning bottom-up keeps the last maxErrors matches; reversing again restores output
      // order.
      return lines.asReversed().asSequence().mapNotNull { line ->
        prefixes.firstNotNullOfOrNull {
          if (line.startsWith(it)) line.substring(it.length).trim() else null
        }
      }.take(maxErrors).toList().asReversed()
    }
  }
}
