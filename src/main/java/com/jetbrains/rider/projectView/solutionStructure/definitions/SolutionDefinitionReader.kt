/*
 * Parses the text of a solution file into a tree of DefinitionItems: an optional header, project
 * blocks with their sections, Global blocks, and loose lines. read() drives a loop that hands each
 * block to parseSectionOwner, which in turn hands each section to readSectionBody. All three pull
 * trimmed lines from nextLine, which also stores blank, comment and conflict-marker lines in
 * whichever list is being filled. A single-line pushback slot lets an inner parser stop at a line
 * that belongs to its caller and return that line unread. Call read() before using items.
 */
package com.jetbrains.rider.projectView.solutionStructure.definitions

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.util.text.CharSequenceReader
import com.jetbrains.rider.utils.UUIDUtils
import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.notExists

class SolutionDefinitionReader(
  private val location: Path
) {
  private val headerMatcher = """Microsoft Visual Studio Solution File, Format Version (?<formatVersion>\d+\.\d+)""".toRegex()
  /**
   * Takes the braced type GUID and then the next three quoted strings as name, path and GUID, e.g.
   * Project("{T}") = "App", "App\App.csproj", "{G}".
   */
  private val projectMatcher = """Project\("(?<package>\{.*?\})".*?"(?<name>.*?)".*?"(?<project>.*?)".*?"(?<guid>.*?)"""".toRegex()
  private val globalMatcher = """Global""".toRegex()
  /**
   * Example: "ProjectSection(ProjectDependencies) = postProject" gives type Project, name
   * ProjectDependencies and value postProject.
   */
  private val sectionMatcher = """(?<type>Project|Global)Section\((?<name>[^)]*)\)\s*=\s*(?<value>.*)""".toRegex()
  /**
   * The lazy name stops at the first '=', so "a = b = c" yields name "a" and value "b = c".
   */
  private val propertyMatcher = """^(?<name>[^=]+?)\s*=\s*(?<value>.*)$""".toRegex()

  /**
   * Holds one line only, so a second rollBack before the next nextLine replaces the first.
   */
  private var lineForRollback: String? = null

  private val itemList = mutableListOf<DefinitionItem>()
  /**
   * A read-only view of itemList, so it reflects the contents left by the latest read().
   */
  val items: List<DefinitionItem> = itemList

  fun read() {
    itemList.clear()

    // A missing path or a path that is not a regular file leaves items empty.
    if (!location.notExists() && location.isRegularFile()) {
      val text = LoadTextUtil.getTextByBinaryPresentation(Files.readAllBytes(location), Charsets.UTF_8)
      BufferedReader(CharSequenceReader(text)).use { reader ->
        readHeader(reader, itemList)

        while (true) {
          val line = nextLine(reader, itemList) ?: break

          val projectMatch = projectMatcher.matchEntire(line)
          if (projectMatch != null) {
            val subItems = mutableListOf<DefinitionItem>()
            // Passing "Global" ends a project that has no EndProject when a Global line follows
            // it.
            parseSectionOwner(reader, subItems, "Project", "Global")
            val (projectType, projectName, projectLocation, projectGuidStr) = projectMatch.destructured
            val projectGuid = UUIDUtils.parseCurlyBracketsValue(projectGuidStr)
            val projectTypeGuid = UUIDUtils.parseCurlyBracketsValue(projectType)
            val definition =
              if (projectTypeGuid == SolutionFolderDefinition.typeGuid) {
                SolutionFolderDefinition(projectName, projectLocation, projectGuid, subItems)
              } else {
                RegularProjectDefinition(projectName, projectLocation, projectGuid, projectTypeGuid, subItems)
              }
            itemList.add(definition)
            continue
          }

          if (globalMatcher.matchEntire(line) != null) {
            val subItems = mutableListOf<DefinitionItem>()
            parseSectionOwner(reader, subItems, "Global")
            itemList.add(GlobalDefinition(subItems))
            continue
          }

          if (propertyMatcher.matchEntire(line) != null) {
            itemList.add(LineDefinition(line))
            continue
          }

          itemList.add(LineDefinition(line))
        }
      }
    }
  }


  /**
   * Reads until a line equal to End<owner>. A line that merely starts with it, such as
   * "EndProjectProject(...)", has the rest pushed back for the caller. A new owner or nextOwner
   * line, meaning an unterminated block, is pushed back whole.
   */
  private fun parseSectionOwner(reader: BufferedReader, items: MutableList<DefinitionItem>, owner: String, nextOwner: String? = null) {
    while (true) {
      val line = nextLine(reader, items) ?: break

      if (line.equals("End$owner", ignoreCase = true)) {
        break
      }

      val match = sectionMatcher.matchEntire(line)
      if (match != null) {
        val subItems = mutableListOf<DefinitionItem>()

        val (type, properyName, propertyValue) = match.destructured

        readSectionBody(reader, subItems, type)

        // The regex only captures the exact words Project or Global, so valueOf always finds a
        // constant.
        val sectionType = SectionDefinitionType.valueOf(type)
        items += SectionDefinition(properyName, propertyValue, sectionType, subItems)
        continue
      }

      if (line.startsWith("End$owner", ignoreCase = true)) {
        rollBack(line.removePrefix("End$owner"))
        break
      }

      if (line.startsWith(owner, ignoreCase = true) || nextOwner != null && line.startsWith(nextOwner, ignoreCase = true)) {
        rollBack(line)
        break
      }

      items += LineDefinition(line)
    }
  }

  /**
   * name is the section kind, so a Project section ends at EndProjectSection. It also stops,
   * pushing the line back, at the next Project section or at an EndProject line that belongs to
   * the enclosing block.
   */
  private fun readSectionBody(reader: BufferedReader, items: MutableList<DefinitionItem>, name: String) {
    val sectionEndMarker = "End${name}Section"
    val globalEndMarker = "End$name"
    while (true) {
      val line = nextLine(reader, items) ?: break

      if (line.equals(sectionEndMarker, ignoreCase = true)) {
        break
      }

      if (line.startsWith(sectionEndMarker, ignoreCase = true)) {
        rollBack(line.removePrefix(sectionEndMarker))
        break
      }

      if (line.startsWith("${name}Section", ignoreCase = true) ||
          line.startsWith(globalEndMarker, ignoreCase = true)) { // end of the owning block
        rollBack(line)
        break
      }

      val match = propertyMatcher.matchEntire(line)
      if (match != null) {
        val (properyName, propertyValue) = match.destructured
        items += PropertyDefinition(properyName, propertyValue)
        continue
      }
      items += LineDefinition(line)
    }
  }

  /**
   * The format header is optional; any other first line is pushed back for the main loop.
   */
  private fun readHeader(reader: BufferedReader, items: MutableList<DefinitionItem>) {
    val line = nextLine(reader, items) ?: return
    if (headerMatcher.matchEntire(line) != null) {
      items += LineDefinition(line)
    } else {
      rollBack(line)
    }
  }

  /**
   * A pushed-back line is returned first. Otherwise the skipped lines go into the caller's current
   * list, and the returned line is trimmed so the matchers never see indentation.
   */
  private fun nextLine(reader: BufferedReader, items: MutableList<DefinitionItem>): String? {
    if (lineForRollback != null) {
      val result = lineForRollback
      lineForRollback = null
      return result
    }

    while (true) {
      val line = reader.readLine()
      if (line == null) break
      val trimmed = line.trim()

      if (trimmed.isEmpty()
          || trimmed.startsWith("#")
          || trimmed.startsWith(">>>>>>>")
          || trimmed.startsWith("<<<<<<<")) {
        items += LineDefinition(line.trim())
        continue
      }
      return trimmed
    }
    return null
  }

  private fun rollBack(line: String) {
    lineForRollback = line
  }
}
