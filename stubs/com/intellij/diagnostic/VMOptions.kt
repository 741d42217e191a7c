// Stand-in for the host platform's VMOptions: the user's JVM options file (frontend.vmoptions in the
// config folder), where `-Dname=value` lines set properties for the next start.
package com.intellij.diagnostic

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

object VMOptions {
  /** The memory options, by the option's prefix: `-Xmx2048m` sets the heap to 2048 MB. */
  enum class MemoryKind(val optionName: String) {
    HEAP("Xmx"), MIN_HEAP("Xms"), METASPACE("XX:MaxMetaspaceSize="), CODE_CACHE("XX:ReservedCodeCacheSize=")
  }

  /**
   * The value in MB of [kind] in the user's options file; else, with [effective], the running JVM's
   * (the heap only); -1 when unknown.
   */
  @JvmStatic
  fun readOption(kind: MemoryKind, effective: Boolean): Int {
    val file = getUserOptionsFile()
    val line = file?.takeIf { Files.exists(it) }?.let { Files.readAllLines(it) }?.lastOrNull { it.startsWith("-" + kind.optionName) }
    if (line != null) return parseMegabytes(line.removePrefix("-" + kind.optionName))
    if (effective && kind == MemoryKind.HEAP) return (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt()
    return -1
  }

  private fun parseMegabytes(value: String): Int {
    val number = value.dropLast(1).toLongOrNull() ?: return value.toIntOrNull()?.let { it / (1024 * 1024) } ?: -1
    return when (value.last().lowercaseChar()) {
      'k' -> (number / 1024).toInt()
      'm' -> number.toInt()
      'g' -> (number * 1024).toInt()
      else -> -1
    }
  }

  /** True when the user's options file can be written (it, or its folder, is writable). */
  @JvmStatic
  fun canWriteOptions(): Boolean {
    val file = getUserOptionsFile() ?: return false
    return if (Files.exists(file)) Files.isWritable(file) else generateSequence(file.parent) { it.parent }.firstOrNull { Files.exists(it) }?.let { Files.isWritable(it) } ?: false
  }

  /** Sets [kind] to [valueMb] MB in the user's options file, replacing an earlier value. */
  @JvmStatic
  fun setOption(kind: MemoryKind, valueMb: Int) {
    val file = getUserOptionsFile() ?: return
    val lines = if (Files.exists(file)) Files.readAllLines(file).filterNot { it.startsWith("-" + kind.optionName) } else emptyList()
    Files.createDirectories(file.parent)
    Files.write(file, lines + "-${kind.optionName}${valueMb}m")
  }

  @JvmStatic
  fun getUserOptionsFile(): Path? = Path.of(PathManager.getConfigPath(), "frontend.vmoptions")

  /** Sets `-D[name]=[value]` in the user's options file, replacing an earlier value. */
  @JvmStatic
  fun setProperty(name: String, value: String?) {
    val file = getUserOptionsFile() ?: return
    val lines = if (Files.exists(file)) Files.readAllLines(file).filterNot { it.startsWith("-D$name=") } else emptyList()
    Files.createDirectories(file.parent)
    Files.write(file, if (value == null) lines else lines + "-D$name=$value")
  }

  /**
   * For each pair, drops the lines of the user's options file that start with the first part and, when the second
   * part is not null, writes the line first + second (`-Dname` and `=value`).
   */
  @JvmStatic
  fun setOptions(options: List<com.intellij.openapi.util.Pair<String, String?>>) {
    val file = getUserOptionsFile() ?: return
    var lines = if (Files.exists(file)) Files.readAllLines(file, getFileCharset()) else emptyList()
    for (option in options) {
      lines = lines.filterNot { it == option.first || it.startsWith(option.first + "=") }
      option.second?.let { lines = lines + (option.first + it) }
    }
    Files.createDirectories(file.parent)
    Files.write(file, lines, getFileCharset())
  }

  @JvmStatic
  fun getFileCharset(): java.nio.charset.Charset = Charsets.UTF_8
}
