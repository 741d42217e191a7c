package com.jetbrains.rider.projectView.solutionStructure.definitions

import java.util.UUID

/** One piece of a solution file as read: a line, a property, a section or a block of them. */
abstract class DefinitionItem {
  /** The block this item was read in; null at the top of the file. */
  var parent: CompositeDefinitionItem? = null
}

/** A block that owns the items read inside it. */
abstract class CompositeDefinitionItem(val items: List<DefinitionItem>) : DefinitionItem() {
  init {
    items.forEach { it.parent = this }
  }
}

/** A line kept as it was, not modelled further. */
class LineDefinition(val line: String) : DefinitionItem()

/** A `name = value` line of a section. */
class PropertyDefinition(val propertyName: String, val propertyValue: String) : DefinitionItem()

enum class SectionDefinitionType { Project, Global }

/** A `ProjectSection(name) = value` or `GlobalSection(name) = value` block. */
class SectionDefinition(
  val sectionName: String,
  val sectionValue: String,
  val type: SectionDefinitionType,
  items: List<DefinitionItem>
) : CompositeDefinitionItem(items) {
  val properties: List<PropertyDefinition>
    get() = items.filterIsInstance<PropertyDefinition>()
}

/** The `Global ... EndGlobal` block. */
class GlobalDefinition(items: List<DefinitionItem>) : CompositeDefinitionItem(items)

/** A project entry that points at a project file. */
class RegularProjectDefinition(
  name: String,
  pathString: String,
  projectGuid: UUID,
  projectTypeGuid: UUID,
  items: List<DefinitionItem>
) : ProjectDefinition(name, pathString, projectGuid, projectTypeGuid, items) {
  override val actualProjectName: String get() = name
}

/** A solution folder entry; its path is its name within the parent folder. */
class SolutionFolderDefinition(
  name: String,
  pathString: String,
  projectGuid: UUID,
  items: List<DefinitionItem>
) : ProjectDefinition(name, pathString, projectGuid, typeGuid, items) {
  override val actualProjectName: String get() = name

  companion object {
    /** The project type of solution folders in solution files. */
    val typeGuid: UUID = UUID.fromString("2150E333-8FDC-42A3-9474-1A3956D46DE8")
  }
}
