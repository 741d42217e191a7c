package com.jetbrains.rider.utils

import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.extension

/** The project type GUID a solution file would give a project file, told by the file's extension. */
object ProjectTypeGuidGuesser {
  private val csharp = UUID.fromString("FAE04EC0-301F-11D3-BF4B-00C04F79EFBC")
  private val byExtension = mapOf(
    "csproj" to csharp,
    "vbproj" to UUID.fromString("F184B08F-C81C-45F6-A57F-5ABD9991F28F"),
    "fsproj" to UUID.fromString("F2A71F9B-5D33-465A-A702-920D77279786"),
    "vcxproj" to UUID.fromString("8BC9CEB8-8B4A-11D0-8D11-00A0C91BC942")
  )

  fun calculateTypeGuid(path: Path): UUID = byExtension[path.extension.lowercase()] ?: csharp
}
