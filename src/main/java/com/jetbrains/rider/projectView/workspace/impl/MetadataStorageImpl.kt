/*
 * Registers, in one Kotlin object, a static description of the project-view workspace model: four
 * entity types, the FileSystemEntityId key class, two entity-source objects, and the value types
 * their properties hold, down to every descriptor subtype and enum constant list.
 * initializeMetadata builds that description as nested metadata values and passes each top-level
 * one to addMetadata. initializeMetadataHash pairs fully qualified names with fixed Int values
 * through addMetadataHash. Entities refer to one another only through EntityReference values that
 * name the other entity as a string, so both ends of every link have to agree. All type names are
 * plain strings, so renaming or moving a type leaves them stale without any compile error.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ExtendableClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

/**
 * A Kotlin object, so there is a single instance. It declares no fields of its own, and whatever
 * it registers is kept by MetadataStorageBase, reached only through addMetadata and
 * addMetadataHash.
 */
object MetadataStorageImpl: MetadataStorageBase() {

  /**
   * Makes exactly seven addMetadata calls: the id class, the two source objects, then the four
   * entities. Nested types are built inline inside the property that uses them and are not
   * registered on their own. FileSystemEntityId is the one exception: it gets its own call and is
   * spelled out again inside FileSystemEntity's key property, so the two copies must change
   * together. Every OwnPropertyMetadata here passes withDefault, isOpen and isComputable as false,
   * and isKey is true in exactly one place.
   */
  override fun initializeMetadata() {
    // Class metadata takes the name, the class's own properties and its supertype names. All three
    // properties are non-null. url is typed through KnownClass, which records VirtualFileUrl by
    // name without listing its fields. The single supertype SymbolicEntityId is what lets
    // FileSystemEntity use this class as its symbolicId. The same three properties reappear
    // verbatim inside FileSystemEntity, so editing only one copy would leave two different shapes
    // under one name.
    addMetadata(FinalClassMetadata.ClassMetadata("com.jetbrains.rider.projectView.workspace.FileSystemEntityId", listOf(
      OwnPropertyMetadata("exclude", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
      OwnPropertyMetadata("presentableName", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
      OwnPropertyMetadata("url", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
    ), listOf("com.intellij.platform.workspace.storage.SymbolicEntityId", )))

    // ${'$'} is a Kotlin template that yields a literal dollar sign, so the registered name is
    // WorkspaceModelUpdater$RiderBackendEntitySource, the JVM binary name of a type nested in
    // WorkspaceModelUpdater. A bare $ would start a string template instead. ObjectMetadata
    // describes a singleton whose one property, virtualFileUrl, is nullable, and its supertypes
    // place it under both EntitySource and RiderEntitySource.
    addMetadata(FinalClassMetadata.ObjectMetadata("com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater${'$'}RiderBackendEntitySource", listOf(
      OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
    ), listOf("com.intellij.platform.workspace.storage.EntitySource", "com.jetbrains.rider.projectView.workspace.RiderEntitySource", )))

    // Has the same property and supertypes as the source object above; only the nested name
    // differs. The two registrations are independent, so editing one leaves the other as it was.
    addMetadata(FinalClassMetadata.ObjectMetadata("com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater${'$'}RiderBackendTransientEntitySource", listOf(
      OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
    ), listOf("com.intellij.platform.workspace.storage.EntitySource", "com.jetbrains.rider.projectView.workspace.RiderEntitySource", )))

    // run only limits the scope of the supertypes list to this block; each of the four entity
    // registrations is wrapped the same way.
    run {
      // Besides WorkspaceEntity this lists WorkspaceEntityWithSymbolicId, which the other three
      // entities lack; it goes with the key property symbolicId declared below.
      val fileSystemEntitySupertypes = listOf("com.intellij.platform.workspace.storage.WorkspaceEntity", "com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId", )
      // EntityMetadata arguments, in order: entity name, own properties, supertypes, extension
      // properties (none here), the name of the data class that stores instances, and isAbstract.
      // All five properties are non-null. symbolicId is the only property anywhere here with isKey
      // = true, and its type repeats FileSystemEntityId inline instead of naming it through
      // KnownClass. That id carries the entity's url and exclude plus presentableName, but not
      // recursive, so recursive is not among the id's fields.
      addMetadata(EntityMetadata("com.jetbrains.rider.projectView.workspace.FileSystemEntity", listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("url", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("recursive", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("exclude", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("symbolicId", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata("com.jetbrains.rider.projectView.workspace.FileSystemEntityId", listOf(
          OwnPropertyMetadata("exclude", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          OwnPropertyMetadata("presentableName", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          OwnPropertyMetadata("url", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        ), listOf("com.intellij.platform.workspace.storage.SymbolicEntityId", )), isNullable = false), withDefault = false, isKey = true, isOpen = false, isComputable = false),
      ), fileSystemEntitySupertypes, listOf(), "com.jetbrains.rider.projectView.workspace.impl.FileSystemEntityData", isAbstract = false))
    }

    // The last three properties of ProjectModelEntity link entities. possibleBridge is an optional
    // one-to-one child ProjectModelPathBridgingEntity. parentEntity is an optional one-to-many
    // parent of the same entity type, and childrenEntities is the non-null child side of that same
    // link, so entities form a tree whose roots have no parent. After the entity name,
    // EntityReference takes isChild, the connection type and isNullable. url is nullable, while
    // alternativeUrls is a non-null List of non-null VirtualFileUrl.
    run {
      // Only WorkspaceEntity is listed, so ProjectModelEntity has no symbolic id and no key
      // property. In the descriptor subtypes, location is named through KnownClass 21 times and
      // spelled out as AbstractClassMetadata only under RdAnalyzerReferenceDescriptor. RdId is
      // likewise expanded, as hash: Long and isNull: Boolean, only under the location's _Unknown
      // subtype. A change to either type's shape has to be made at that one expanded spot.
      val projectModelEntitySupertypes = listOf("com.intellij.platform.workspace.storage.WorkspaceEntity", )
      // descriptor is typed by AbstractClassMetadata for RdProjectModelItemDescriptor. Its third
      // argument lists the 22 concrete subtypes a stored descriptor may be, each with its own
      // fields and the supertypes IPrintable and RdProjectModelItemDescriptor; a descriptor class
      // left out of this list has no shape described here. Each subtype has loadChildrenLazily,
      // location and name and lists its properties alphabetically. The _Unknown subtype adds
      // IUnknownInstance and holds unknownBytes and unknownId instead of typed fields. Enum-typed
      // fields carry their constant names in the values list.
      addMetadata(EntityMetadata("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("descriptor", ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata("com.jetbrains.rider.model.RdProjectModelItemDescriptor", listOf("com.jetbrains.rd.util.string.IPrintable"), listOf(
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectFolderDescriptor", listOf(
            OwnPropertyMetadata("allowsNonExistence", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isAppDesigner", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isInternal", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isLinked", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("sortKey", ValueTypeMetadata.SimpleType.PrimitiveType("Int", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("userData", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdSqlCmdVariableDescriptor", listOf(
            OwnPropertyMetadata("defaultValue", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("value", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("varName", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdSolutionFolderDescriptor", listOf(
            OwnPropertyMetadata("guid", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("java.util.UUID"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("userData", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdImportDescriptor", listOf(
            OwnPropertyMetadata("comment", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("importLine", ValueTypeMetadata.SimpleType.PrimitiveType("Int", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isUserImport", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdWebReferenceDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdWebReferenceDescriptorType", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Metadata", "MetadataStorage", "Reference")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdDependencyFolderDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdDependencyFolderDescriptorType", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Analyzers", "Assemblies", "Databases", "Dependencies", "FrameworkReferences", "ImplicitAssemblies", "Packages", "Projects", "SDK", "SourceGenerator", "SqlCmdVariables", "WebReference")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdSourceGeneratorFolderDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectDescriptor", listOf(
            OwnPropertyMetadata("baseDirectory", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("directoryBased", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("excludedFromBuild", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isDotNetCore", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isModifiable", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("knownTargets", ValueTypeMetadata.ParameterizedType(ValueTypeMetadata.SimpleType.PrimitiveType("List", isNullable = false), listOf(
              ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), 
            )), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("originalGuid", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("java.util.UUID"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("originalName", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("specificType", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdProjectType", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Android", "AspireHost", "AzureFunction", "BlazorWasm", "Default", "MAUI", "Macios", "Web", "XamlProject")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("state", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdProjectState", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Default", "WithErrors", "WithInvalidConfiguration", "WithMissingPackages", "WithWarnings")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("subcaption", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("userData", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdRoslynAnalyzerDiagnosticDescriptor", listOf(
            OwnPropertyMetadata("defaultSeverity", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RoslynSeverity", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("EncInfo", "Error", "Hidden", "Info", "Warning")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("description", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("helpLinkUrl", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("severitySetting", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RoslynCustomSeveritySetting", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("DoNotShow", "Error", "Hint", "Info", "SetByRoslyn", "Suggestion", "Warning")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("title", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdDependencyDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdDependencyType", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Dependency", "FrameworkReference", "Package", "PrivateFrameworkReference", "Project", "Reference", "SDK", "UnresolvedFrameworkReference", "UnresolvedPackage", "UnresolvedSDK")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdUnloadProjectDescriptor", listOf(
            OwnPropertyMetadata("directoryBased", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("guid", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("java.util.UUID"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("state", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdUnloadProjectState", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Filtered", "LoadFailed", "NotSupported", "Skipped", "Unloaded")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("tooltip", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdSolutionDescriptor", listOf(
            OwnPropertyMetadata("filterFilePath", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isVirtual", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("state", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdSolutionState", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Default", "WithErrors", "WithWarnings")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectModelItemDescriptor_Unknown", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("unknownBytes", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("kotlin.ByteArray"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("unknownId", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rd.framework.RdId"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.framework.IUnknownInstance", "com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdImportFolderDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdSourceGeneratorFileDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdAssemblyReferenceDescriptor", listOf(
            OwnPropertyMetadata("linkWarning", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectFileDescriptor", listOf(
            OwnPropertyMetadata("buildAction", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isInternal", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("isLinked", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("sortKey", ValueTypeMetadata.SimpleType.PrimitiveType("Int", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("userData", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdUnresolvedReferenceDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("reason", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdTargetFrameworkFolderDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("targetFrameworkId", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectReferenceDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("targetProjectId", ValueTypeMetadata.SimpleType.PrimitiveType("Int", isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("type", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.EnumClassMetadata("com.jetbrains.rider.model.RdProjectReferenceType", listOf(), listOf("java.io.Serializable", "kotlin.Comparable", "kotlin.Enum"), values = listOf("Inactive", "Regular", "Shared")), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdArtifactReferenceDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.jetbrains.rider.model.RdProjectModelItemLocation"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
          FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdAnalyzerReferenceDescriptor", listOf(
            OwnPropertyMetadata("loadChildrenLazily", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("location", ValueTypeMetadata.SimpleType.CustomType(ExtendableClassMetadata.AbstractClassMetadata("com.jetbrains.rider.model.RdProjectModelItemLocation", listOf("com.jetbrains.rd.util.string.IPrintable", ), listOf(
              FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdNullLocation", listOf(), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemLocation", )),
              FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdCustomLocation", listOf(
                OwnPropertyMetadata("customLocation", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
              ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemLocation", )),
              FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdProjectModelItemLocation_Unknown", listOf(
                OwnPropertyMetadata("unknownBytes", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("kotlin.ByteArray"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
                OwnPropertyMetadata("unknownId", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.ClassMetadata("com.jetbrains.rd.framework.RdId", listOf(
                  OwnPropertyMetadata("hash", ValueTypeMetadata.SimpleType.PrimitiveType("Long", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
                  OwnPropertyMetadata("isNull", ValueTypeMetadata.SimpleType.PrimitiveType("Boolean", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
                ), listOf()), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
              ), listOf("com.jetbrains.rd.framework.IUnknownInstance", "com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemLocation", )),
              FinalClassMetadata.ClassMetadata("com.jetbrains.rider.model.RdNameLocation", listOf(), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemLocation", )),
            )), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
            OwnPropertyMetadata("name", ValueTypeMetadata.SimpleType.PrimitiveType("String", isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
          ), listOf("com.jetbrains.rd.util.string.IPrintable", "com.jetbrains.rider.model.RdProjectModelItemDescriptor", )),
        )), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("url", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("alternativeUrls", ValueTypeMetadata.ParameterizedType(ValueTypeMetadata.SimpleType.PrimitiveType("List", isNullable = false), listOf(
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = false), 
        )), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("possibleBridge", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity", true, ConnectionId.ConnectionType.ONE_TO_ONE, true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("parentEntity", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", false, ConnectionId.ConnectionType.ONE_TO_MANY, true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("childrenEntities", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", true, ConnectionId.ConnectionType.ONE_TO_MANY, false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
      ), projectModelEntitySupertypes, listOf(), "com.jetbrains.rider.projectView.workspace.impl.ProjectModelEntityData", isAbstract = false))
    }

    // ProjectModelPathBridgingEntity is the other end of ProjectModelEntity.possibleBridge.
    run {
      // Only WorkspaceEntity: no symbolic id and no key property.
      val projectModelPathBridgingEntitySupertypes = listOf("com.intellij.platform.workspace.storage.WorkspaceEntity", )
      // bridgesFrom names ProjectModelEntity with isChild false, ONE_TO_ONE and isNullable false.
      // The bridge is therefore the child side and always has its ProjectModelEntity parent,
      // matching possibleBridge, the nullable child reference seen from the parent. urls is a
      // non-null list of non-null VirtualFileUrl. The data class named near the end stores the
      // instances.
      addMetadata(EntityMetadata("com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity", listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("urls", ValueTypeMetadata.ParameterizedType(ValueTypeMetadata.SimpleType.PrimitiveType("List", isNullable = false), listOf(
          ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), isNullable = false), 
        )), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("bridgesFrom", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", false, ConnectionId.ConnectionType.ONE_TO_ONE, false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
      ), projectModelPathBridgingEntitySupertypes, listOf(), "com.jetbrains.rider.projectView.workspace.impl.ProjectModelPathBridgingEntityData", isAbstract = false))
    }

    // The link here runs the other way from the bridge: the pointer entity is the parent, and a
    // ProjectModelEntity is its child.
    run {
      // Only WorkspaceEntity, like the two entities above.
      val solutionPointerEntitySupertypes = listOf("com.intellij.platform.workspace.storage.WorkspaceEntity", )
      // solutionEntity is an optional one-to-one child ProjectModelEntity. The fourth argument is
      // the only non-empty extension-property list here. It adds solutionPointerEntity to
      // ProjectModelEntity (the receiverFqn): a nullable, non-child reference back to
      // SolutionPointerEntity. Because this back-reference is declared here, ProjectModelEntity's
      // own property list does not include it. The two EntityReference values must agree on names,
      // ONE_TO_ONE and which side is the child.
      addMetadata(EntityMetadata("com.jetbrains.rider.projectView.workspace.SolutionPointerEntity", listOf(
        OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), isNullable = false), withDefault = false, isKey = false, isOpen = false, isComputable = false),
        OwnPropertyMetadata("solutionEntity", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", true, ConnectionId.ConnectionType.ONE_TO_ONE, true), withDefault = false, isKey = false, isOpen = false, isComputable = false),
      ), solutionPointerEntitySupertypes, listOf(ExtPropertyMetadata("solutionPointerEntity", ValueTypeMetadata.EntityReference("com.jetbrains.rider.projectView.workspace.SolutionPointerEntity", false, ConnectionId.ConnectionType.ONE_TO_ONE, true), withDefault = false, isKey = false, isOpen = false, receiverFqn = "com.jetbrains.rider.projectView.workspace.ProjectModelEntity"), ), "com.jetbrains.rider.projectView.workspace.impl.SolutionPointerEntityData", isAbstract = false))
    }
  }

  /**
   * Registers 49 name and Int pairs: one for each class, object, enum and entity described in
   * initializeMetadata, plus the supertype names EntitySource, RiderEntitySource and
   * SymbolicEntityId. Names used only through KnownClass, such as VirtualFileUrl, UUID and
   * ByteArray, get no entry, nor do IPrintable and IUnknownInstance. The numbers are opaque
   * literals that nothing here computes or checks. Entries run depth-first: the entities, the id,
   * then the descriptor base and its subtypes alphabetically, each followed by the types nested in
   * it, and lastly the source types.
   */
  override fun initializeMetadataHash() {
    // Registered by the FileSystemEntity call above. The four entity entries come first, in
    // alphabetical order.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.FileSystemEntity", 1857144128)
    // Covers the entity holding the descriptor hierarchy and the parent, children and bridge
    // references. Its extension property solutionPointerEntity is declared under
    // SolutionPointerEntity.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.ProjectModelEntity", -347089044)
    // The child side of ProjectModelEntity.possibleBridge, with the non-null parent reference
    // bridgesFrom.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.ProjectModelPathBridgingEntity", -1453325300)
    // The parent of the solution ProjectModelEntity, and the entity that declares the
    // solutionPointerEntity extension property.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.SolutionPointerEntity", -1544742766)
    // The key type of FileSystemEntity. Its shape is given twice in initializeMetadata, once on
    // its own and once inline in symbolicId, and this single entry goes with both copies.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.FileSystemEntityId", 1438947705)
    // The abstract descriptor base. The 22 descriptor entries that follow, interleaved with the
    // types nested in them, are its concrete subtypes from ProjectModelEntity.descriptor.
    addMetadataHash("com.jetbrains.rider.model.RdProjectModelItemDescriptor", 838041687)
    // First subtype alphabetically, and the one whose location property holds the full location
    // hierarchy, so the next six entries are the types expanded inside it.
    addMetadataHash("com.jetbrains.rider.model.RdAnalyzerReferenceDescriptor", 523495089)
    // Abstract base of location, with its four subtypes listed next in alphabetical order; every
    // other descriptor subtype names this type only through KnownClass.
    addMetadataHash("com.jetbrains.rider.model.RdProjectModelItemLocation", 2098811742)
    // The only location subtype with a field: the non-null String customLocation.
    addMetadataHash("com.jetbrains.rider.model.RdCustomLocation", -894435917)
    // Has an empty property list, like RdNullLocation, so only its name and supertypes are
    // described.
    addMetadataHash("com.jetbrains.rider.model.RdNameLocation", -615140222)
    // Has no properties; present in the metadata only by name and supertypes.
    addMetadataHash("com.jetbrains.rider.model.RdNullLocation", -650232570)
    // Fallback location subtype: IUnknownInstance is among its supertypes, and it holds
    // unknownBytes and unknownId instead of typed fields.
    addMetadataHash("com.jetbrains.rider.model.RdProjectModelItemLocation_Unknown", -719791866)
    // Expanded only under the location's _Unknown subtype, with an empty supertype list. The
    // descriptor _Unknown subtype refers to it by name alone, and it gets this one entry.
    addMetadataHash("com.jetbrains.rd.framework.RdId", 1064915735)
    // A descriptor subtype with only the shared fields loadChildrenLazily, location and name.
    addMetadataHash("com.jetbrains.rider.model.RdArtifactReferenceDescriptor", 1686394020)
    // Adds a nullable String linkWarning to the shared fields.
    addMetadataHash("com.jetbrains.rider.model.RdAssemblyReferenceDescriptor", 1032540194)
    // Adds type, an enum whose entry follows immediately.
    addMetadataHash("com.jetbrains.rider.model.RdDependencyDescriptor", 1398847641)
    // Ten constants, held in the metadata as names only and in alphabetical order.
    addMetadataHash("com.jetbrains.rider.model.RdDependencyType", 204094549)
    // Its type field uses the enum on the next line.
    addMetadataHash("com.jetbrains.rider.model.RdDependencyFolderDescriptor", -308724336)
    // Twelve constants, the largest enum described here.
    addMetadataHash("com.jetbrains.rider.model.RdDependencyFolderDescriptorType", -2026586140)
    // Adds a nullable comment, an Int importLine and a Boolean isUserImport.
    addMetadataHash("com.jetbrains.rider.model.RdImportDescriptor", 1240171965)
    // Shared fields only, like RdArtifactReferenceDescriptor.
    addMetadataHash("com.jetbrains.rider.model.RdImportFolderDescriptor", -2108198658)
    // The largest descriptor, with fifteen properties. These include knownTargets, a List of
    // non-null String, and two enum fields whose entries follow.
    addMetadataHash("com.jetbrains.rider.model.RdProjectDescriptor", 227264840)
    // Enum of RdProjectDescriptor.specificType, with nine constants.
    addMetadataHash("com.jetbrains.rider.model.RdProjectType", 1446014411)
    // Enum of RdProjectDescriptor.state, with five constants. It is separate from RdSolutionState
    // and RdUnloadProjectState, which each have their own entry.
    addMetadataHash("com.jetbrains.rider.model.RdProjectState", -973830793)
    // Adds buildAction, isInternal and isLinked, plus a nullable sortKey and userData, to the
    // shared fields.
    addMetadataHash("com.jetbrains.rider.model.RdProjectFileDescriptor", -1801576333)
    // Nine properties, including a nullable sortKey and userData as in RdProjectFileDescriptor.
    addMetadataHash("com.jetbrains.rider.model.RdProjectFolderDescriptor", 1545263649)
    // Fallback descriptor subtype with the IUnknownInstance supertype. Its unknownId names RdId
    // only through KnownClass.
    addMetadataHash("com.jetbrains.rider.model.RdProjectModelItemDescriptor_Unknown", 1094621744)
    // Adds a nullable Int targetProjectId and a type enum whose entry comes next.
    addMetadataHash("com.jetbrains.rider.model.RdProjectReferenceDescriptor", -557167934)
    // Enum of RdProjectReferenceDescriptor.type, with three constants.
    addMetadataHash("com.jetbrains.rider.model.RdProjectReferenceType", -1214688292)
    // Eight properties, two of them enums, defaultSeverity and severitySetting, whose entries
    // follow in that order.
    addMetadataHash("com.jetbrains.rider.model.RdRoslynAnalyzerDiagnosticDescriptor", -62195837)
    // Five constants; the enum of defaultSeverity.
    addMetadataHash("com.jetbrains.rider.model.RoslynSeverity", 1090999388)
    // Seven constants; the enum of severitySetting. Some of its names match RoslynSeverity's, but
    // the two enums are registered apart.
    addMetadataHash("com.jetbrains.rider.model.RoslynCustomSeveritySetting", 1748272075)
    // Adds a nullable filterFilePath, isVirtual and state; state's enum entry follows.
    addMetadataHash("com.jetbrains.rider.model.RdSolutionDescriptor", 909876096)
    // Three constants; the enum of RdSolutionDescriptor.state.
    addMetadataHash("com.jetbrains.rider.model.RdSolutionState", 1506661321)
    // Adds guid, a java.util.UUID known by name only, and a nullable userData.
    addMetadataHash("com.jetbrains.rider.model.RdSolutionFolderDescriptor", 1717761996)
    // Shared fields only. The file and folder source-generator descriptors are distinct subtypes
    // with identical property lists.
    addMetadataHash("com.jetbrains.rider.model.RdSourceGeneratorFileDescriptor", 961444895)
    // Has the same property list as the file variant just above.
    addMetadataHash("com.jetbrains.rider.model.RdSourceGeneratorFolderDescriptor", -237315055)
    // Adds a nullable defaultValue and value plus a non-null varName.
    addMetadataHash("com.jetbrains.rider.model.RdSqlCmdVariableDescriptor", -1497019225)
    // Adds a non-null String targetFrameworkId.
    addMetadataHash("com.jetbrains.rider.model.RdTargetFrameworkFolderDescriptor", -997733923)
    // Adds directoryBased, guid, a nullable tooltip and state, whose enum entry follows. It
    // carries guid where RdProjectDescriptor carries originalGuid.
    addMetadataHash("com.jetbrains.rider.model.RdUnloadProjectDescriptor", 1544462456)
    // Enum of RdUnloadProjectDescriptor.state, with five constants.
    addMetadataHash("com.jetbrains.rider.model.RdUnloadProjectState", 1299906952)
    // Adds a non-null String reason.
    addMetadataHash("com.jetbrains.rider.model.RdUnresolvedReferenceDescriptor", -1980405606)
    // Adds type, whose enum entry is on the next line.
    addMetadataHash("com.jetbrains.rider.model.RdWebReferenceDescriptor", -1399381150)
    // Three constants; the last of the descriptor-related entries.
    addMetadataHash("com.jetbrains.rider.model.RdWebReferenceDescriptorType", -171943088)
    // The remaining entries name source and id types. EntitySource is the type of each entity's
    // entitySource property and a supertype of both source objects, though initializeMetadata
    // never registers its shape.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", -106486786)
    // Appears only as a supertype of the two source objects.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.RiderEntitySource", -972553848)
    // Appears only as the supertype of FileSystemEntityId.
    addMetadataHash("com.intellij.platform.workspace.storage.SymbolicEntityId", 80244223)
    // Uses the same ${'$'} escaping as initializeMetadata, so the name matches the one registered
    // for the object there exactly.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater${'$'}RiderBackendEntitySource", 102655591)
    // The last entry. Its object has the same properties and supertypes as the one above, so only
    // the name and the number set the two entries apart.
    addMetadataHash("com.jetbrains.rider.projectView.workspace.impl.WorkspaceModelUpdater${'$'}RiderBackendTransientEntitySource", -1865632623)
  }
}
