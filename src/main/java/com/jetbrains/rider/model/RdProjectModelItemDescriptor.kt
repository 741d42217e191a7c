/*
 * Defines the tree-item records that pass between backend and front end through rd serialization:
 * enums for the kinds, an abstract location and an abstract descriptor, and one concrete class for
 * each kind of item. Each concrete class has a companion IMarshaller whose read and write must use
 * the same field order. Every known descriptor kind writes its own fields first and then the three
 * common ones: name, a polymorphic location, and loadChildrenLazily. When polymorphic reading
 * meets an id with no registered marshaller, the abstract companions build *_Unknown instances
 * that keep the unread bytes so they can be written back. Each known class also has equals,
 * hashCode and a multi-line print, and toString collapses that print onto one line.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import java.util.UUID
import kotlin.reflect.KClass

// The project model items the backend shows in the solution tree: what an item is (its descriptor),
// where it lies (its location) and the kinds they use.

enum class RdDependencyFolderDescriptorType {
  /**
   * Ordinal 0 is the value that reaches the other side when that side reads the first constant of
   * this enum.
   */
  Analyzers,
  Assemblies,
  Databases,
  Dependencies,
  FrameworkReferences,
  ImplicitAssemblies,
  Packages,
  Projects,
  SDK,
  SourceGenerator,
  SqlCmdVariables,
  /**
   * Ordinal 11 is the last. A new constant put after it leaves the ordinals of the earlier
   * constants unchanged.
   */
  WebReference;
}

/**
 * RdDependencyDescriptor.type uses these ten constants. The Unresolved variants are values of this
 * enum and not a separate flag, so a dependency's resolved or unresolved state travels inside its
 * single type value.
 */
enum class RdDependencyType {
  Dependency,
  FrameworkReference,
  Package,
  PrivateFrameworkReference,
  Project,
  Reference,
  SDK,
  UnresolvedFrameworkReference,
  UnresolvedPackage,
  UnresolvedSDK;
}

/**
 * RdProjectReferenceDescriptor.type uses this enum, next to that class's nullable targetProjectId.
 * The three constants go over the wire as ordinals 0 to 2.
 */
enum class RdProjectReferenceType {
  Inactive,
  Regular,
  Shared;
}

/**
 * RdProjectDescriptor.state uses these five constants. Default is ordinal 0 and WithWarnings is
 * ordinal 4, so renaming a constant is wire-safe but reordering the constants is not.
 */
enum class RdProjectState {
  Default,
  WithErrors,
  WithInvalidConfiguration,
  WithMissingPackages,
  WithWarnings;
}

/**
 * RdProjectDescriptor.specificType uses this enum. Its nine constants keep alphabetical order, so
 * a new kind added in alphabetical order shifts the ordinals of every kind sorted after it.
 */
enum class RdProjectType {
  Android,
  AspireHost,
  AzureFunction,
  BlazorWasm,
  Default,
  MAUI,
  Macios,
  Web,
  XamlProject;
}

/**
 * RdSolutionDescriptor.state uses this enum. Its constants share names with some of
 * RdProjectState's, but they are a different type, so Default here never equals
 * RdProjectState.Default.
 */
enum class RdSolutionState {
  Default,
  WithErrors,
  WithWarnings;
}

/**
 * RdUnloadProjectDescriptor.state uses these five constants, which are sent as ordinals 0 to 4.
 */
enum class RdUnloadProjectState {
  Filtered,
  LoadFailed,
  NotSupported,
  Skipped,
  Unloaded;
}

/**
 * RdWebReferenceDescriptor.type uses this enum. Metadata is ordinal 0 and Reference is ordinal 2.
 */
enum class RdWebReferenceDescriptorType {
  Metadata,
  MetadataStorage,
  Reference;
}

/**
 * RdRoslynAnalyzerDiagnosticDescriptor.severitySetting uses this enum. Error, Info and Warning
 * also appear in RoslynSeverity, but the two enums are separate types, so moving a value from one
 * to the other needs a mapping by name (for example valueOf(other.name)). Comparing the two enums
 * directly never finds them equal.
 */
enum class RoslynCustomSeveritySetting {
  DoNotShow,
  Error,
  Hint,
  Info,
  SetByRoslyn,
  Suggestion,
  Warning;
}

/**
 * RdRoslynAnalyzerDiagnosticDescriptor.defaultSeverity uses these five constants. That class sends
 * this value first, before any of its other fields.
 */
enum class RoslynSeverity {
  EncInfo,
  Error,
  Hidden,
  Info,
  Warning;
}

/** Where a project model item lies: by its name under its parent, at a path of its own, or nowhere. */
abstract class RdProjectModelItemLocation : IPrintable {
  /**
   * Each descriptor reader passes this companion to readPolymorphic as the declaration for its
   * location. When the incoming id matches no registered location marshaller, the serializer calls
   * readUnknownInstance with the id and the payload size.
   */
  companion object : IAbstractDeclaration<RdProjectModelItemLocation> {
    /**
     * A location has no fields common to all kinds, so all size bytes of the payload are kept raw.
     * For example, a 12-byte payload becomes a 12-element array, and the buffer ends just past it.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdProjectModelItemLocation {
      val unknownBytes = ByteArray(size)
      buffer.readByteArrayRaw(unknownBytes)
      // The unread id is kept with the bytes on the returned instance, which is the only place the
      // id survives, since the location's type is not known.
      return RdProjectModelItemLocation_Unknown(unknownId, unknownBytes)
    }
  }
  /**
   * Builds a single-line PrettyPrinter, runs this object's own print into it, and returns the
   * text. The newlines that the subclasses' print methods emit with println are therefore
   * collapsed.
   */
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/** What a project model item is; every kind has a name, a location and whether its children come on demand. */
abstract class RdProjectModelItemDescriptor(
  val name: String,
  val location: RdProjectModelItemLocation,
  val loadChildrenLazily: Boolean
) : IPrintable {
  /**
   * Fallback for descriptors that readPolymorphic cannot match to a registered marshaller by id.
   * It gives back an object that still offers name, location and loadChildrenLazily to callers.
   */
  companion object : IAbstractDeclaration<RdProjectModelItemDescriptor> {
    // The common fields come first; the rest of an unknown kind is kept as raw bytes.
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdProjectModelItemDescriptor {
      // The start position is saved so that the bytes used by the three common fields can be
      // subtracted from the declared size.
      val start = buffer.position
      val name = buffer.readString()
      // The nested location is read polymorphically too, so it may itself come back as
      // RdProjectModelItemLocation_Unknown.
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      // The tail length is the declared size minus what the common fields used. For example, with
      // size 40, where the name, location and boolean took 25 bytes, a 15-byte array is read raw.
      val unknownBytes = ByteArray(size - (buffer.position - start))
      buffer.readByteArrayRaw(unknownBytes)
      // The result keeps the decoded common fields and the raw tail. Its write method sends them
      // back in this same order.
      return RdProjectModelItemDescriptor_Unknown(name, location, loadChildrenLazily, unknownId, unknownBytes)
    }
  }
  /**
   * The same single-line rendering as the location base, using whatever print the concrete
   * descriptor defines.
   */
  override fun toString(): String = PrettyPrinter().singleLine().also { print(it) }.toString()
}

/**
 * Carries a location whose kind this side does not know: its id, and its payload as raw bytes.
 */
class RdProjectModelItemLocation_Unknown(override val unknownId: RdId, val unknownBytes: ByteArray) : RdProjectModelItemLocation(), IUnknownInstance {
  companion object : IMarshaller<RdProjectModelItemLocation_Unknown> {
    override val _type: KClass<RdProjectModelItemLocation_Unknown> = RdProjectModelItemLocation_Unknown::class
    /**
     * The id is RdId.Null mixed with this class-name string. The serializer registry matches
     * marshallers by id, so the string must stay exactly as it is.
     */
    override val id: RdId get() = RdId.Null.mix("RdProjectModelItemLocation_Unknown")
    /**
     * Only RdProjectModelItemLocation.readUnknownInstance builds these objects. A read through
     * this marshaller fails with NotImplementedError.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectModelItemLocation_Unknown =
      throw NotImplementedError("Unknown instances should not be read via serializer")
    /**
     * Writes only the saved bytes, with no length or extra fields, so the output is byte for byte
     * what readUnknownInstance took in.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectModelItemLocation_Unknown) = buffer.writeByteArrayRaw(value.unknownBytes)
  }
  /**
   * Prints only the class name. The raw bytes and unknownId are left out of the text.
   */
  override fun print(printer: PrettyPrinter) { printer.print("RdProjectModelItemLocation_Unknown ()") }
}

/**
 * A descriptor of an unknown kind: the common fields are decoded, and the rest is held in
 * unknownBytes next to unknownId.
 */
class RdProjectModelItemDescriptor_Unknown(
  name: String, location: RdProjectModelItemLocation, loadChildrenLazily: Boolean,
  override val unknownId: RdId, val unknownBytes: ByteArray
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily), IUnknownInstance {
  companion object : IMarshaller<RdProjectModelItemDescriptor_Unknown> {
    override val _type: KClass<RdProjectModelItemDescriptor_Unknown> = RdProjectModelItemDescriptor_Unknown::class
    override val id: RdId get() = RdId.Null.mix("RdProjectModelItemDescriptor_Unknown")
    /**
     * Only RdProjectModelItemDescriptor.readUnknownInstance creates these objects. A direct read
     * throws NotImplementedError.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectModelItemDescriptor_Unknown =
      throw NotImplementedError("Unknown instances should not be read via serializer")
    /**
     * Writes the common fields in the same order readUnknownInstance read them (string,
     * polymorphic location, boolean), then appends the raw tail unchanged.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectModelItemDescriptor_Unknown) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
      buffer.writeByteArrayRaw(value.unknownBytes)
    }
  }
  /**
   * Only the name appears in the text. The location, the flag and the raw bytes are not printed.
   */
  override fun print(printer: PrettyPrinter) { printer.print("RdProjectModelItemDescriptor_Unknown (name = $name)") }
}

/**
 * Adds no fields to the base class. Its wire form is just name, location and loadChildrenLazily,
 * and only its marshaller id sets it apart from other kinds with the same shape.
 */
class RdAnalyzerReferenceDescriptor(
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdAnalyzerReferenceDescriptor> {
    override val _type: KClass<RdAnalyzerReferenceDescriptor> = RdAnalyzerReferenceDescriptor::class
    /**
     * Mixing this class-name string into RdId.Null gives the id that the registry uses to pick
     * this marshaller for a polymorphic descriptor.
     */
    override val id: RdId get() = RdId.Null.mix("RdAnalyzerReferenceDescriptor")

    /**
     * The three reads mirror the three writes in write below. Changing the order on one side only
     * would make every later byte decode as the wrong field.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAnalyzerReferenceDescriptor {
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdAnalyzerReferenceDescriptor(name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAnalyzerReferenceDescriptor) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  /**
   * Equality needs the exact same runtime class, so a subclass or a different descriptor kind with
   * identical field values is never equal to this one.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdAnalyzerReferenceDescriptor
    return name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * Each field's hash is multiplied by 31 and the products are added. For name "a" (hash 97), an
   * RdNameLocation (hash 0) and loadChildrenLazily true (Boolean hash 1231), the result is 3007 +
   * 0 + 38161 = 41168. Large values wrap around silently in Int arithmetic.
   */
  override fun hashCode(): Int = 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  /**
   * Writes a header line, one indented "field = value" line per field using each value's toString,
   * then a closing parenthesis. toString puts this on a single line.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("RdAnalyzerReferenceDescriptor (")
    printer.indent {
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Has the same three-field wire form as RdAnalyzerReferenceDescriptor. Because equals checks the
 * exact class, an artifact reference and an analyzer reference with the same name and location
 * still differ.
 */
class RdArtifactReferenceDescriptor(
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdArtifactReferenceDescriptor> {
    override val _type: KClass<RdArtifactReferenceDescriptor> = RdArtifactReferenceDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdArtifactReferenceDescriptor")

    /**
     * Reads name, then the polymorphic location, then the flag, which is the order that write
     * below sends them.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdArtifactReferenceDescriptor {
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdArtifactReferenceDescriptor(name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdArtifactReferenceDescriptor) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The class check runs before the cast on the next line, so the cast cannot fail for objects
    // that get past this check.
    if (other == null || other::class != this::class) return false
    other as RdArtifactReferenceDescriptor
    return name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * Same 31-times-each-field sum as the other descriptors. Equal objects get equal sums because
   * every field in equals is included here.
   */
  override fun hashCode(): Int = 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdArtifactReferenceDescriptor (")
    printer.indent {
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a nullable linkWarning, which goes on the wire before the common fields.
 */
class RdAssemblyReferenceDescriptor(
  val linkWarning: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdAssemblyReferenceDescriptor> {
    override val _type: KClass<RdAssemblyReferenceDescriptor> = RdAssemblyReferenceDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdAssemblyReferenceDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdAssemblyReferenceDescriptor {
      // Pairs with writeNullable in write, so a null linkWarning comes back as null and not as an
      // empty string.
      val linkWarning = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdAssemblyReferenceDescriptor(linkWarning, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdAssemblyReferenceDescriptor) {
      buffer.writeNullable(value.linkWarning) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdAssemblyReferenceDescriptor
    // Nullable fields compare with ==, so two null linkWarning values count as equal.
    return linkWarning == other.linkWarning && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * For a null linkWarning, Kotlin's nullable hashCode gives 0, so that term adds 0 and does not
   * throw.
   */
  override fun hashCode(): Int = 31 * linkWarning.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdAssemblyReferenceDescriptor (")
    printer.indent {
      // A null linkWarning prints as the text "null".
      print("linkWarning = "); print(linkWarning.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * A location given by a single string. Its wire form is that string alone, with no extra fields.
 */
class RdCustomLocation(
  val customLocation: String
) : RdProjectModelItemLocation() {
  companion object : IMarshaller<RdCustomLocation> {
    override val _type: KClass<RdCustomLocation> = RdCustomLocation::class
    override val id: RdId get() = RdId.Null.mix("RdCustomLocation")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCustomLocation {
      // Reads one string, matching the single writeString in write.
      val customLocation = buffer.readString()
      return RdCustomLocation(customLocation)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCustomLocation) {
      buffer.writeString(value.customLocation)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdCustomLocation
    // Two custom locations are equal exactly when their strings are equal, so only the text
    // decides.
    return customLocation == other.customLocation
  }

  /**
   * For customLocation "a", the string hash is 97, so this returns 3007. For an empty string it
   * returns 0, the same as RdNameLocation and RdNullLocation.
   */
  override fun hashCode(): Int = 31 * customLocation.hashCode()

  override fun print(printer: PrettyPrinter) {
    // Prints the class name, then the indented customLocation line, then the closing parenthesis.
    printer.println("RdCustomLocation (")
    printer.indent {
      print("customLocation = "); print(customLocation.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a type from RdDependencyType, which is sent as an enum before the common fields.
 */
class RdDependencyDescriptor(
  val type: RdDependencyType,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdDependencyDescriptor> {
    override val _type: KClass<RdDependencyDescriptor> = RdDependencyDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdDependencyDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDependencyDescriptor {
      // The enum comes first in the stream, so its ordinal must be read before the name string.
      val type = buffer.readEnum<RdDependencyType>()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdDependencyDescriptor(type, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDependencyDescriptor) {
      buffer.writeEnum(value.type)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdDependencyDescriptor
    // The dependency type takes part in equality, so the same name with Package and with
    // UnresolvedPackage makes two unequal descriptors.
    return type == other.type && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * An enum's hashCode is its identity hash on the JVM, so this value can differ between runs. It
   * fits hash maps in memory but should not be stored.
   */
  override fun hashCode(): Int = 31 * type.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdDependencyDescriptor (")
    printer.indent {
      print("type = "); print(type.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a type from RdDependencyFolderDescriptorType, written as an enum before the common fields.
 */
class RdDependencyFolderDescriptor(
  val type: RdDependencyFolderDescriptorType,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdDependencyFolderDescriptor> {
    override val _type: KClass<RdDependencyFolderDescriptor> = RdDependencyFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdDependencyFolderDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdDependencyFolderDescriptor {
      // Reads the folder type first, matching the writeEnum that opens write.
      val type = buffer.readEnum<RdDependencyFolderDescriptorType>()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdDependencyFolderDescriptor(type, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdDependencyFolderDescriptor) {
      buffer.writeEnum(value.type)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdDependencyFolderDescriptor
    return type == other.type && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * Includes the folder type, so two folders with the same name but different types usually hash
   * differently.
   */
  override fun hashCode(): Int = 31 * type.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdDependencyFolderDescriptor (")
    printer.indent {
      print("type = "); print(type.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a nullable comment, an Int importLine and an isUserImport flag, all written before the
 * common fields in that order.
 */
class RdImportDescriptor(
  val comment: String?,
  val importLine: Int,
  val isUserImport: Boolean,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdImportDescriptor> {
    override val _type: KClass<RdImportDescriptor> = RdImportDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdImportDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdImportDescriptor {
      // The nullable comment is read first. A null comment that was written comes back as null.
      val comment = buffer.readNullable { buffer.readString() }
      // The Int goes through with no range check, so zero and negative values round-trip
      // unchanged.
      val importLine = buffer.readInt()
      val isUserImport = buffer.readBoolean()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      // Constructor arguments go in the order they were read. The three common fields are always
      // last.
      return RdImportDescriptor(comment, importLine, isUserImport, name, location, loadChildrenLazily)
    }

    /**
     * Write order is comment, importLine, isUserImport, name, location, loadChildrenLazily, which
     * mirrors read.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdImportDescriptor) {
      buffer.writeNullable(value.comment) { buffer.writeString(it) }
      buffer.writeInt(value.importLine)
      buffer.writeBoolean(value.isUserImport)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdImportDescriptor
    // All six fields must match, including the comment: a null comment and an empty comment are
    // not equal.
    return comment == other.comment && importLine == other.importLine && isUserImport == other.isUserImport && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * comment.hashCode() + 31 * importLine.hashCode() + 31 * isUserImport.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdImportDescriptor (")
    printer.indent {
      print("comment = "); print(comment.toString()); println()
      print("importLine = "); print(importLine.toString()); println()
      print("isUserImport = "); print(isUserImport.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Has no fields of its own, so its wire form is the three common fields alone.
 */
class RdImportFolderDescriptor(
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdImportFolderDescriptor> {
    override val _type: KClass<RdImportFolderDescriptor> = RdImportFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdImportFolderDescriptor")

    /**
     * Same three-step read as the other field-free descriptor kinds. The marshaller id alone marks
     * it as an import folder.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdImportFolderDescriptor {
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdImportFolderDescriptor(name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdImportFolderDescriptor) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdImportFolderDescriptor
    // The exact-class check keeps this kind apart from RdSourceGeneratorFolderDescriptor and the
    // other field-free kinds.
    return name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdImportFolderDescriptor (")
    printer.indent {
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * A location with no fields. Its marshaller id alone says that an item is found by its name.
 */
class RdNameLocation(

) : RdProjectModelItemLocation() {
  companion object : IMarshaller<RdNameLocation> {
    override val _type: KClass<RdNameLocation> = RdNameLocation::class
    override val id: RdId get() = RdId.Null.mix("RdNameLocation")

    /**
     * Reads nothing from the buffer. Every read returns a new, field-less instance.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdNameLocation {

      return RdNameLocation()
    }

    /**
     * Writes no bytes, so the whole serialized form of this location is whatever readPolymorphic
     * and writePolymorphic put around it.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdNameLocation) {

    }
  }

  /**
   * Any two instances are equal, since there are no fields to compare once the classes match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdNameLocation
    return true
  }

  /**
   * A constant 0 fits equals above, because every instance is equal to every other.
   */
  override fun hashCode(): Int = 0

  /**
   * With an empty indent block, the output is just the header line and the closing parenthesis.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("RdNameLocation (")
    printer.indent {

    }
    printer.print(")")
  }
}

/**
 * Has the same empty shape as RdNameLocation. A separate id and class let it say that an item has
 * no location.
 */
class RdNullLocation(

) : RdProjectModelItemLocation() {
  companion object : IMarshaller<RdNullLocation> {
    override val _type: KClass<RdNullLocation> = RdNullLocation::class
    override val id: RdId get() = RdId.Null.mix("RdNullLocation")

    /**
     * Consumes no bytes and returns a fresh instance.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdNullLocation {

      return RdNullLocation()
    }

    /**
     * Nothing is written, so the serialized form of this location is only what writePolymorphic
     * adds around it.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdNullLocation) {

    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Because the classes must match, RdNullLocation never equals RdNameLocation, even though
    // neither has fields.
    if (other == null || other::class != this::class) return false
    other as RdNullLocation
    return true
  }

  /**
   * A constant 0, like RdNameLocation. Equal hashes are allowed for unequal objects, and equals
   * keeps the two apart.
   */
  override fun hashCode(): Int = 0

  override fun print(printer: PrettyPrinter) {
    printer.println("RdNullLocation (")
    printer.indent {

    }
    printer.print(")")
  }
}

/**
 * The largest descriptor: twelve fields of its own, including a target list, a UUID and two enums,
 * all written before the common fields.
 */
class RdProjectDescriptor(
  val baseDirectory: String?,
  val directoryBased: Boolean,
  val excludedFromBuild: Boolean,
  val isDotNetCore: Boolean,
  val isModifiable: Boolean,
  val knownTargets: List<String>,
  val originalGuid: UUID,
  val originalName: String,
  val specificType: RdProjectType,
  val state: RdProjectState,
  val subcaption: String?,
  val userData: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdProjectDescriptor> {
    override val _type: KClass<RdProjectDescriptor> = RdProjectDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdProjectDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectDescriptor {
      // baseDirectory is nullable and is read first. Each later field depends on the reads before
      // it having used exactly the bytes they should.
      val baseDirectory = buffer.readNullable { buffer.readString() }
      val directoryBased = buffer.readBoolean()
      val excludedFromBuild = buffer.readBoolean()
      val isDotNetCore = buffer.readBoolean()
      val isModifiable = buffer.readBoolean()
      // knownTargets is read as a list of strings. An empty list round-trips as empty.
      val knownTargets = buffer.readList { buffer.readString() }
      // Kotlin evaluates arguments from left to right, so the first long becomes the most
      // significant bits, matching the write order below.
      val originalGuid = UUID(buffer.readLong(), buffer.readLong())
      val originalName = buffer.readString()
      // Both enums are read in the same order they are written: specificType, then state.
      val specificType = buffer.readEnum<RdProjectType>()
      val state = buffer.readEnum<RdProjectState>()
      // subcaption and userData are both nullable and are read back to back, so swapping them on
      // one side would exchange their values.
      val subcaption = buffer.readNullable { buffer.readString() }
      val userData = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      // Fifteen arguments in read order. The constructor's parameter order matches, so each local
      // goes to the field with its own name.
      return RdProjectDescriptor(baseDirectory, directoryBased, excludedFromBuild, isDotNetCore, isModifiable, knownTargets, originalGuid, originalName, specificType, state, subcaption, userData, name, location, loadChildrenLazily)
    }

    /**
     * Mirrors read exactly: nullable string, four booleans, list, UUID, string, two enums, two
     * nullable strings, and then the common fields.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectDescriptor) {
      buffer.writeNullable(value.baseDirectory) { buffer.writeString(it) }
      buffer.writeBoolean(value.directoryBased)
      buffer.writeBoolean(value.excludedFromBuild)
      buffer.writeBoolean(value.isDotNetCore)
      buffer.writeBoolean(value.isModifiable)
      buffer.writeList(value.knownTargets) { buffer.writeString(it) }
      // The UUID is sent as two longs, most significant bits first, which is the order UUID(long,
      // long) expects in read.
      buffer.writeLong(value.originalGuid.mostSignificantBits); buffer.writeLong(value.originalGuid.leastSignificantBits)
      buffer.writeString(value.originalName)
      buffer.writeEnum(value.specificType)
      buffer.writeEnum(value.state)
      buffer.writeNullable(value.subcaption) { buffer.writeString(it) }
      buffer.writeNullable(value.userData) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdProjectDescriptor
    // knownTargets is compared with List equality, element by element and in order, so the same
    // targets in a different order make the descriptors unequal.
    return baseDirectory == other.baseDirectory && directoryBased == other.directoryBased && excludedFromBuild == other.excludedFromBuild && isDotNetCore == other.isDotNetCore && isModifiable == other.isModifiable && knownTargets == other.knownTargets && originalGuid == other.originalGuid && originalName == other.originalName && specificType == other.specificType && state == other.state && subcaption == other.subcaption && userData == other.userData && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * All fifteen fields are added, each times 31. Null strings add 0, and the two enum terms can
   * differ from run to run.
   */
  override fun hashCode(): Int = 31 * baseDirectory.hashCode() + 31 * directoryBased.hashCode() + 31 * excludedFromBuild.hashCode() + 31 * isDotNetCore.hashCode() + 31 * isModifiable.hashCode() + 31 * knownTargets.hashCode() + 31 * originalGuid.hashCode() + 31 * originalName.hashCode() + 31 * specificType.hashCode() + 31 * state.hashCode() + 31 * subcaption.hashCode() + 31 * userData.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdProjectDescriptor (")
    printer.indent {
      print("baseDirectory = "); print(baseDirectory.toString()); println()
      print("directoryBased = "); print(directoryBased.toString()); println()
      print("excludedFromBuild = "); print(excludedFromBuild.toString()); println()
      print("isDotNetCore = "); print(isDotNetCore.toString()); println()
      print("isModifiable = "); print(isModifiable.toString()); println()
      // The list prints through its toString, for example "[a, b]" for two targets.
      print("knownTargets = "); print(knownTargets.toString()); println()
      print("originalGuid = "); print(originalGuid.toString()); println()
      print("originalName = "); print(originalName.toString()); println()
      print("specificType = "); print(specificType.toString()); println()
      print("state = "); print(state.toString()); println()
      print("subcaption = "); print(subcaption.toString()); println()
      print("userData = "); print(userData.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds buildAction, two flags, a nullable Int sortKey and nullable userData, all written before
 * the common fields.
 */
class RdProjectFileDescriptor(
  val buildAction: String,
  val isInternal: Boolean,
  val isLinked: Boolean,
  val sortKey: Int?,
  val userData: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdProjectFileDescriptor> {
    override val _type: KClass<RdProjectFileDescriptor> = RdProjectFileDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdProjectFileDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectFileDescriptor {
      // buildAction is a non-null string and is read first, so a file descriptor always has a
      // build action, which may be empty.
      val buildAction = buffer.readString()
      val isInternal = buffer.readBoolean()
      val isLinked = buffer.readBoolean()
      // sortKey is nullable, so "no key" is sent as null and kept apart from a key of 0.
      val sortKey = buffer.readNullable { buffer.readInt() }
      val userData = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdProjectFileDescriptor(buildAction, isInternal, isLinked, sortKey, userData, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectFileDescriptor) {
      buffer.writeString(value.buildAction)
      buffer.writeBoolean(value.isInternal)
      buffer.writeBoolean(value.isLinked)
      // writeNullable wraps the Int so that null and 0 stay different on the other side.
      buffer.writeNullable(value.sortKey) { buffer.writeInt(it) }
      buffer.writeNullable(value.userData) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdProjectFileDescriptor
    return buildAction == other.buildAction && isInternal == other.isInternal && isLinked == other.isLinked && sortKey == other.sortKey && userData == other.userData && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * A null sortKey adds 0, and a sortKey of 5 adds 155, so a missing key and a key of 0 give the
   * same term here, while equals still keeps them apart.
   */
  override fun hashCode(): Int = 31 * buildAction.hashCode() + 31 * isInternal.hashCode() + 31 * isLinked.hashCode() + 31 * sortKey.hashCode() + 31 * userData.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdProjectFileDescriptor (")
    printer.indent {
      print("buildAction = "); print(buildAction.toString()); println()
      print("isInternal = "); print(isInternal.toString()); println()
      print("isLinked = "); print(isLinked.toString()); println()
      print("sortKey = "); print(sortKey.toString()); println()
      print("userData = "); print(userData.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Has isInternal, isLinked, sortKey and userData like RdProjectFileDescriptor, but puts
 * allowsNonExistence and isAppDesigner first and has no buildAction. The shared fields therefore
 * sit at different byte offsets in the two kinds.
 */
class RdProjectFolderDescriptor(
  val allowsNonExistence: Boolean,
  val isAppDesigner: Boolean,
  val isInternal: Boolean,
  val isLinked: Boolean,
  val sortKey: Int?,
  val userData: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdProjectFolderDescriptor> {
    override val _type: KClass<RdProjectFolderDescriptor> = RdProjectFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdProjectFolderDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectFolderDescriptor {
      // Four booleans are read in a row, so their order must match write exactly, since a swap
      // would not be noticed when reading.
      val allowsNonExistence = buffer.readBoolean()
      val isAppDesigner = buffer.readBoolean()
      val isInternal = buffer.readBoolean()
      val isLinked = buffer.readBoolean()
      // A nullable Int, as in RdProjectFileDescriptor. A missing sort key comes back as null.
      val sortKey = buffer.readNullable { buffer.readInt() }
      val userData = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdProjectFolderDescriptor(allowsNonExistence, isAppDesigner, isInternal, isLinked, sortKey, userData, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectFolderDescriptor) {
      buffer.writeBoolean(value.allowsNonExistence)
      buffer.writeBoolean(value.isAppDesigner)
      buffer.writeBoolean(value.isInternal)
      buffer.writeBoolean(value.isLinked)
      buffer.writeNullable(value.sortKey) { buffer.writeInt(it) }
      buffer.writeNullable(value.userData) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdProjectFolderDescriptor
    // All nine fields are compared, including both nullable ones, where null matches only null.
    return allowsNonExistence == other.allowsNonExistence && isAppDesigner == other.isAppDesigner && isInternal == other.isInternal && isLinked == other.isLinked && sortKey == other.sortKey && userData == other.userData && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * allowsNonExistence.hashCode() + 31 * isAppDesigner.hashCode() + 31 * isInternal.hashCode() + 31 * isLinked.hashCode() + 31 * sortKey.hashCode() + 31 * userData.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdProjectFolderDescriptor (")
    printer.indent {
      print("allowsNonExistence = "); print(allowsNonExistence.toString()); println()
      print("isAppDesigner = "); print(isAppDesigner.toString()); println()
      print("isInternal = "); print(isInternal.toString()); println()
      print("isLinked = "); print(isLinked.toString()); println()
      print("sortKey = "); print(sortKey.toString()); println()
      print("userData = "); print(userData.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a nullable Int targetProjectId and a type from RdProjectReferenceType, written before the
 * common fields.
 */
class RdProjectReferenceDescriptor(
  val targetProjectId: Int?,
  val type: RdProjectReferenceType,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdProjectReferenceDescriptor> {
    override val _type: KClass<RdProjectReferenceDescriptor> = RdProjectReferenceDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdProjectReferenceDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectReferenceDescriptor {
      // A missing target id comes back as null, while 0 is kept as a real value.
      val targetProjectId = buffer.readNullable { buffer.readInt() }
      val type = buffer.readEnum<RdProjectReferenceType>()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdProjectReferenceDescriptor(targetProjectId, type, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectReferenceDescriptor) {
      buffer.writeNullable(value.targetProjectId) { buffer.writeInt(it) }
      buffer.writeEnum(value.type)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdProjectReferenceDescriptor
    // The reference type is part of equality, so the same target and name with Regular and with
    // Shared are two different descriptors.
    return targetProjectId == other.targetProjectId && type == other.type && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * targetProjectId.hashCode() + 31 * type.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdProjectReferenceDescriptor (")
    printer.indent {
      print("targetProjectId = "); print(targetProjectId.toString()); println()
      print("type = "); print(type.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds two severity enums, a description, a nullable helpLinkUrl and a title. The five are written
 * before the common fields, with the enums at the first and fourth positions.
 */
class RdRoslynAnalyzerDiagnosticDescriptor(
  val defaultSeverity: RoslynSeverity,
  val description: String,
  val helpLinkUrl: String?,
  val severitySetting: RoslynCustomSeveritySetting,
  val title: String,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdRoslynAnalyzerDiagnosticDescriptor> {
    override val _type: KClass<RdRoslynAnalyzerDiagnosticDescriptor> = RdRoslynAnalyzerDiagnosticDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdRoslynAnalyzerDiagnosticDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdRoslynAnalyzerDiagnosticDescriptor {
      // defaultSeverity uses RoslynSeverity, while severitySetting further down uses
      // RoslynCustomSeveritySetting. The two reads must keep their enum types.
      val defaultSeverity = buffer.readEnum<RoslynSeverity>()
      val description = buffer.readString()
      // helpLinkUrl is the only nullable field here. description and title are always present
      // strings.
      val helpLinkUrl = buffer.readNullable { buffer.readString() }
      val severitySetting = buffer.readEnum<RoslynCustomSeveritySetting>()
      val title = buffer.readString()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      // Arguments follow the read order, which also matches the constructor's parameter order.
      return RdRoslynAnalyzerDiagnosticDescriptor(defaultSeverity, description, helpLinkUrl, severitySetting, title, name, location, loadChildrenLazily)
    }

    /**
     * Write order: defaultSeverity, description, helpLinkUrl, severitySetting, title, then the
     * common fields.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdRoslynAnalyzerDiagnosticDescriptor) {
      buffer.writeEnum(value.defaultSeverity)
      buffer.writeString(value.description)
      buffer.writeNullable(value.helpLinkUrl) { buffer.writeString(it) }
      buffer.writeEnum(value.severitySetting)
      buffer.writeString(value.title)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdRoslynAnalyzerDiagnosticDescriptor
    // The severity setting is part of equality, so two diagnostics that differ only in their
    // setting are unequal.
    return defaultSeverity == other.defaultSeverity && description == other.description && helpLinkUrl == other.helpLinkUrl && severitySetting == other.severitySetting && title == other.title && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * defaultSeverity.hashCode() + 31 * description.hashCode() + 31 * helpLinkUrl.hashCode() + 31 * severitySetting.hashCode() + 31 * title.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdRoslynAnalyzerDiagnosticDescriptor (")
    printer.indent {
      print("defaultSeverity = "); print(defaultSeverity.toString()); println()
      print("description = "); print(description.toString()); println()
      print("helpLinkUrl = "); print(helpLinkUrl.toString()); println()
      print("severitySetting = "); print(severitySetting.toString()); println()
      print("title = "); print(title.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a nullable filterFilePath, an isVirtual flag and a state from RdSolutionState, written
 * before the common fields.
 */
class RdSolutionDescriptor(
  val filterFilePath: String?,
  val isVirtual: Boolean,
  val state: RdSolutionState,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdSolutionDescriptor> {
    override val _type: KClass<RdSolutionDescriptor> = RdSolutionDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdSolutionDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSolutionDescriptor {
      // A solution with no filter file path is sent and read back as null.
      val filterFilePath = buffer.readNullable { buffer.readString() }
      val isVirtual = buffer.readBoolean()
      // The state is read after isVirtual. Its ordinal picks one of the three RdSolutionState
      // values.
      val state = buffer.readEnum<RdSolutionState>()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdSolutionDescriptor(filterFilePath, isVirtual, state, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSolutionDescriptor) {
      buffer.writeNullable(value.filterFilePath) { buffer.writeString(it) }
      buffer.writeBoolean(value.isVirtual)
      buffer.writeEnum(value.state)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdSolutionDescriptor
    // Every field takes part, so a change of state alone makes a new descriptor unequal to the old
    // one.
    return filterFilePath == other.filterFilePath && isVirtual == other.isVirtual && state == other.state && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * filterFilePath.hashCode() + 31 * isVirtual.hashCode() + 31 * state.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSolutionDescriptor (")
    printer.indent {
      print("filterFilePath = "); print(filterFilePath.toString()); println()
      print("isVirtual = "); print(isVirtual.toString()); println()
      print("state = "); print(state.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a UUID guid and nullable userData. The guid comes first on the wire as two longs.
 */
class RdSolutionFolderDescriptor(
  val guid: UUID,
  val userData: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdSolutionFolderDescriptor> {
    override val _type: KClass<RdSolutionFolderDescriptor> = RdSolutionFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdSolutionFolderDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSolutionFolderDescriptor {
      // The left-to-right evaluation of arguments makes the first long the most significant bits,
      // matching the write below.
      val guid = UUID(buffer.readLong(), buffer.readLong())
      val userData = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdSolutionFolderDescriptor(guid, userData, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSolutionFolderDescriptor) {
      // Writes the most significant half and then the least significant half. Reversing them would
      // give a different UUID on reading.
      buffer.writeLong(value.guid.mostSignificantBits); buffer.writeLong(value.guid.leastSignificantBits)
      buffer.writeNullable(value.userData) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdSolutionFolderDescriptor
    // Two solution folders are equal only if their guids match as well as their names, so
    // same-named folders with different guids are unequal.
    return guid == other.guid && userData == other.userData && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * guid.hashCode() + 31 * userData.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSolutionFolderDescriptor (")
    printer.indent {
      print("guid = "); print(guid.toString()); println()
      print("userData = "); print(userData.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Has no fields of its own. Its wire form is the three common fields, told apart only by this
 * class's marshaller id.
 */
class RdSourceGeneratorFileDescriptor(
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdSourceGeneratorFileDescriptor> {
    override val _type: KClass<RdSourceGeneratorFileDescriptor> = RdSourceGeneratorFileDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdSourceGeneratorFileDescriptor")

    /**
     * The same name-location-flag read as the other field-free kinds.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSourceGeneratorFileDescriptor {
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdSourceGeneratorFileDescriptor(name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSourceGeneratorFileDescriptor) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdSourceGeneratorFileDescriptor
    // Because the classes must match, this is never equal to RdSourceGeneratorFolderDescriptor
    // with the same fields.
    return name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSourceGeneratorFileDescriptor (")
    printer.indent {
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Has no fields of its own, the same layout as RdSourceGeneratorFileDescriptor, and is
 * distinguished by id and class.
 */
class RdSourceGeneratorFolderDescriptor(
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdSourceGeneratorFolderDescriptor> {
    override val _type: KClass<RdSourceGeneratorFolderDescriptor> = RdSourceGeneratorFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdSourceGeneratorFolderDescriptor")

    /**
     * Reads name, polymorphic location and flag, matching write.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSourceGeneratorFolderDescriptor {
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdSourceGeneratorFolderDescriptor(name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSourceGeneratorFolderDescriptor) {
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdSourceGeneratorFolderDescriptor
    return name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * Same 31-times-each-field sum as the other field-free kinds, so instances of different kinds
   * with equal fields hash alike while equals keeps them apart.
   */
  override fun hashCode(): Int = 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSourceGeneratorFolderDescriptor (")
    printer.indent {
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds nullable defaultValue and value plus a non-null varName. All three are written before the
 * common fields.
 */
class RdSqlCmdVariableDescriptor(
  val defaultValue: String?,
  val value: String?,
  val varName: String,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdSqlCmdVariableDescriptor> {
    override val _type: KClass<RdSqlCmdVariableDescriptor> = RdSqlCmdVariableDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdSqlCmdVariableDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdSqlCmdVariableDescriptor {
      // The two nullable strings are read back to back, defaultValue first. Swapping the reads
      // would exchange them without any error.
      val defaultValue = buffer.readNullable { buffer.readString() }
      val value = buffer.readNullable { buffer.readString() }
      val varName = buffer.readString()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdSqlCmdVariableDescriptor(defaultValue, value, varName, name, location, loadChildrenLazily)
    }

    /**
     * Inside this method, value is the descriptor being written, so value.value is that
     * descriptor's own value field.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSqlCmdVariableDescriptor) {
      buffer.writeNullable(value.defaultValue) { buffer.writeString(it) }
      buffer.writeNullable(value.value) { buffer.writeString(it) }
      buffer.writeString(value.varName)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdSqlCmdVariableDescriptor
    // varName and name are separate fields, and both must match for two variables to be equal.
    return defaultValue == other.defaultValue && value == other.value && varName == other.varName && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  /**
   * Null defaultValue or value each add 0, so a variable with neither set hashes from varName,
   * name, location and the flag only.
   */
  override fun hashCode(): Int = 31 * defaultValue.hashCode() + 31 * value.hashCode() + 31 * varName.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdSqlCmdVariableDescriptor (")
    printer.indent {
      print("defaultValue = "); print(defaultValue.toString()); println()
      print("value = "); print(value.toString()); println()
      print("varName = "); print(varName.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a non-null targetFrameworkId string, written before the common fields.
 */
class RdTargetFrameworkFolderDescriptor(
  val targetFrameworkId: String,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdTargetFrameworkFolderDescriptor> {
    override val _type: KClass<RdTargetFrameworkFolderDescriptor> = RdTargetFrameworkFolderDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdTargetFrameworkFolderDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTargetFrameworkFolderDescriptor {
      // The framework id is read before the name. Both are plain strings, so a swap in order would
      // go undetected and exchange them.
      val targetFrameworkId = buffer.readString()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdTargetFrameworkFolderDescriptor(targetFrameworkId, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTargetFrameworkFolderDescriptor) {
      buffer.writeString(value.targetFrameworkId)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdTargetFrameworkFolderDescriptor
    // Two folders with the same name for different framework ids are unequal.
    return targetFrameworkId == other.targetFrameworkId && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * targetFrameworkId.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdTargetFrameworkFolderDescriptor (")
    printer.indent {
      print("targetFrameworkId = "); print(targetFrameworkId.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds directoryBased, a UUID guid, a state from RdUnloadProjectState and a nullable tooltip,
 * written in that order before the common fields.
 */
class RdUnloadProjectDescriptor(
  val directoryBased: Boolean,
  val guid: UUID,
  val state: RdUnloadProjectState,
  val tooltip: String?,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdUnloadProjectDescriptor> {
    override val _type: KClass<RdUnloadProjectDescriptor> = RdUnloadProjectDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdUnloadProjectDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdUnloadProjectDescriptor {
      val directoryBased = buffer.readBoolean()
      // As in the other UUID readers, the first long is the most significant half.
      val guid = UUID(buffer.readLong(), buffer.readLong())
      val state = buffer.readEnum<RdUnloadProjectState>()
      // A missing tooltip comes back as null.
      val tooltip = buffer.readNullable { buffer.readString() }
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdUnloadProjectDescriptor(directoryBased, guid, state, tooltip, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUnloadProjectDescriptor) {
      buffer.writeBoolean(value.directoryBased)
      // The UUID halves are written in the order that the read above takes them.
      buffer.writeLong(value.guid.mostSignificantBits); buffer.writeLong(value.guid.leastSignificantBits)
      buffer.writeEnum(value.state)
      buffer.writeNullable(value.tooltip) { buffer.writeString(it) }
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdUnloadProjectDescriptor
    // The unload state is part of equality, so the same project moving from Unloaded to LoadFailed
    // makes an unequal descriptor.
    return directoryBased == other.directoryBased && guid == other.guid && state == other.state && tooltip == other.tooltip && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * directoryBased.hashCode() + 31 * guid.hashCode() + 31 * state.hashCode() + 31 * tooltip.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdUnloadProjectDescriptor (")
    printer.indent {
      print("directoryBased = "); print(directoryBased.toString()); println()
      print("guid = "); print(guid.toString()); println()
      print("state = "); print(state.toString()); println()
      print("tooltip = "); print(tooltip.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a non-null reason string, written before the common fields. An unresolved reference
 * therefore always carries a reason, which may be empty.
 */
class RdUnresolvedReferenceDescriptor(
  val reason: String,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdUnresolvedReferenceDescriptor> {
    override val _type: KClass<RdUnresolvedReferenceDescriptor> = RdUnresolvedReferenceDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdUnresolvedReferenceDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdUnresolvedReferenceDescriptor {
      // The reason is read first, so it sits just ahead of the name in the stream.
      val reason = buffer.readString()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdUnresolvedReferenceDescriptor(reason, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdUnresolvedReferenceDescriptor) {
      buffer.writeString(value.reason)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdUnresolvedReferenceDescriptor
    // Both reason and name must match, so the same reference with a different reason counts as a
    // different descriptor.
    return reason == other.reason && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * reason.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  override fun print(printer: PrettyPrinter) {
    printer.println("RdUnresolvedReferenceDescriptor (")
    printer.indent {
      print("reason = "); print(reason.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}

/**
 * Adds a type from RdWebReferenceDescriptorType, sent as an enum before the common fields.
 */
class RdWebReferenceDescriptor(
  val type: RdWebReferenceDescriptorType,
  name: String,
  location: RdProjectModelItemLocation,
  loadChildrenLazily: Boolean
) : RdProjectModelItemDescriptor(name, location, loadChildrenLazily) {
  companion object : IMarshaller<RdWebReferenceDescriptor> {
    override val _type: KClass<RdWebReferenceDescriptor> = RdWebReferenceDescriptor::class
    override val id: RdId get() = RdId.Null.mix("RdWebReferenceDescriptor")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdWebReferenceDescriptor {
      // Reads the enum ordinal first, matching the writeEnum that opens write.
      val type = buffer.readEnum<RdWebReferenceDescriptorType>()
      val name = buffer.readString()
      val location = ctx.serializers.readPolymorphic(ctx, buffer, RdProjectModelItemLocation)
      val loadChildrenLazily = buffer.readBoolean()
      return RdWebReferenceDescriptor(type, name, location, loadChildrenLazily)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdWebReferenceDescriptor) {
      buffer.writeEnum(value.type)
      buffer.writeString(value.name)
      ctx.serializers.writePolymorphic(ctx, buffer, value.location)
      buffer.writeBoolean(value.loadChildrenLazily)
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    other as RdWebReferenceDescriptor
    // The web reference type takes part in equality along with the three common fields.
    return type == other.type && name == other.name && location == other.location && loadChildrenLazily == other.loadChildrenLazily
  }

  override fun hashCode(): Int = 31 * type.hashCode() + 31 * name.hashCode() + 31 * location.hashCode() + 31 * loadChildrenLazily.hashCode()

  /**
   * Like every concrete print here, it writes the kind-specific fields first and the common ones
   * last, in wire order.
   */
  override fun print(printer: PrettyPrinter) {
    printer.println("RdWebReferenceDescriptor (")
    printer.indent {
      print("type = "); print(type.toString()); println()
      print("name = "); print(name.toString()); println()
      print("location = "); print(location.toString()); println()
      print("loadChildrenLazily = "); print(loadChildrenLazily.toString()); println()
    }
    printer.print(")")
  }
}
