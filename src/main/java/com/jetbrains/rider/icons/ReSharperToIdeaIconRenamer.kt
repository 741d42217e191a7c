/*
 * Command-line tool that copies PNG icons from a source tree into a target tree, mirroring its
 * folders. Each file is renamed from a bracketed theme tag to the IDE naming scheme. Files tagged
 * with the Color theme are skipped. Files with a malformed or unknown tag are also skipped, with
 * an error on stderr.
 */
package com.jetbrains.rider.icons

import java.io.File

internal object ReSharperToIdeaIconRenamer {
  private fun <T> joinNames(items: Iterable<T>): String = items.joinToString(" ,")

  private val supportedExtensions = listOf("png")
  private val IGNORED_THEMES = listOf(ReSharperThemes.Color)

  fun renameRecursive(source: File, target: File, override: Boolean = true) {
    println("Starting copying *.[${joinNames(supportedExtensions)}] files from '$source' to '$target'")
    println("Ignored themes: [${joinNames(IGNORED_THEMES)}]")

    // Top-down order creates each folder before the files inside it are copied.
    source.walk(FileWalkDirection.TOP_DOWN).forEach { file ->
      if (file == source) return@forEach

      when {
        file.isDirectory -> {
          println("Processing $file")

          val relativePath = file.toRelativeString(source)
          val targetPath = File(target, relativePath)
          val createdFolder = targetPath.mkdir()
          // mkdir fails when the folder already exists; with override on, that folder and its
          // contents are replaced by an empty one.
          if (!createdFolder && override) {
            targetPath.deleteRecursively()
            targetPath.mkdir()
          }
        }
        file.extension in supportedExtensions -> {
          val newName = toIdeaIconName(file.nameWithoutExtension) ?: return@forEach
          val fileName = "$newName.${file.extension}"

          val targetPath = File(target, file.parentFile.toRelativeString(source))
          file.copyTo(File(targetPath, fileName), overwrite = true)
        }
        else -> return@forEach
      }
    }
  }

  private fun toIdeaIconName(fileName: String): String? {
    val indexBracketOpen = fileName.indexOf('[')
    val indexBracketClose = fileName.indexOf(']')
    // Requires the first opening bracket to come before the first closing bracket.
    if (indexBracketOpen == -1 || indexBracketClose == -1 || indexBracketOpen > indexBracketClose) {
      printError("Proper theme pattern declaration '[SCHEME_NAME]' is missing in the file name '$fileName'")
      return null
    }

    val namePart = fileName.substring(0, indexBracketOpen)
    val lafSuffixString = fileName.substring(indexBracketOpen + 1, indexBracketClose)

    val lafSuffix = ReSharperThemes.tryRead(lafSuffixString)
    if (lafSuffix == null) {
      printError("'$lafSuffixString' is not a valid ReSharper Theme. Try [${joinNames(ReSharperThemes.values().asIterable())}]")
      return null
    }

    if (lafSuffix in IGNORED_THEMES) return null

    // Text after the closing bracket is kept before the theme suffix, e.g. "Run[GrayDark]@2x"
    // becomes "Run@2x_dark" and "Run[Gray]" becomes "Run".
    val extensionPart = fileName.drop(indexBracketClose + 1)
    return "$namePart$extensionPart${lafSuffix.toIdeaLafSuffix()}"
  }

  private enum class ReSharperThemes {
    Color,
    Gray,
    GrayDark;

    fun toIdeaLafSuffix(): String {
      return when (this) {
        GrayDark -> "_dark"
        else -> ""
      }
    }

    companion object {
      fun tryRead(value: String): ReSharperThemes? {
        return when (value) {
          "Gray" -> Gray
          "Color" -> Color
          "GrayDark" -> GrayDark
          else -> null
        }
      }
    }
  }
}
