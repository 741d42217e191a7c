/*
 * Holds a parsed solution file: its location and the top-level items that SolutionDefinitionReader
 * produced. It lists the project entries and collects the global sections gathered from two
 * places.
 */
package com.jetbrains.rider.projectView.solutionStructure.definitions

import java.nio.file.Path

class SolutionDefinition private constructor(
  val location: Path,
  items: List<DefinitionItem>
) : CompositeDefinitionItem(items) {

  companion object {
    /**
     * Reads the whole file eagerly; a missing file gives a solution with no items.
     */
    fun read(location: Path) : SolutionDefinition {
      val reader = SolutionDefinitionReader(location)
      reader.read()
      return SolutionDefinition(location, reader.items)
    }
  }

  val projects: List<ProjectDefinition>
    get() = items.filterIsInstance<ProjectDefinition>()

  /**
   * Collects every section inside Global blocks, whatever its type, plus the Global-typed sections
   * found inside project blocks.
   */
  private fun allGlobalSections() =
    items.filterIsInstance<GlobalDefinition>().flatMap { it.items }.filterIsInstance<SectionDefinition>() +
    items.filterIsInstance<ProjectDefinition>().flatMap { it.items }.filterIsInstance<SectionDefinition>().
    filter { it.type == SectionDefinitionType.Global }

  fun getGlobalSections(sectionName: String): List<SectionDefinition> =
    allGlobalSections().filter { it.sectionName == sectionName }
}
