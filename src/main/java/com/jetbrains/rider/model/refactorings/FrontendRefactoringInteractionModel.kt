/*
 * Lets the backend ask the front end two things through calls on the Solution. One asks whether
 * renaming a file also renames a type it holds. The other asks it to carry out a refactoring
 * described by a CustomLanguageRefactoringData subtype. That request is polymorphic, so its
 * concrete type travels with it and is resolved through the serializers this model registers. The
 * answer is a RefactoringResult whose commands are polymorphic project model commands, resolved
 * the same way.
 */
package com.jetbrains.rider.model.refactorings

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rider.model.RdAddItemsCommand
import com.jetbrains.rider.model.RdExcludeItemsCommand
import com.jetbrains.rider.model.RdProjectModelCommand
import com.jetbrains.rider.model.RdRenameItemsCommand
import kotlin.reflect.KClass

/**
 * Refactorings the backend hands to the front end because the front end's languages know the files: whether a
 * file holds a type that follows its name, and a refactoring to carry out (a file rename), answered with the
 * project model changes it made.
 */
class FrontendRefactoringInteractionModel private constructor(
  private val _hasTypeToRenameInFile: RdCall<String, Boolean>,
  private val _executeCustomLanguageRefactoring: RdCall<CustomLanguageRefactoringData, RefactoringResult>
) : RdExtBase() {
  companion object : ISerializersOwner {
    /**
     * RenameFileRefactoringData is the request subtype; the three commands are the
     * RdProjectModelCommand subtypes a RefactoringResult can be read back with.
     */
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(RenameFileRefactoringData)
      serializers.register(RdAddItemsCommand)
      serializers.register(RdExcludeItemsCommand)
      serializers.register(RdRenameItemsCommand)
    }

    /**
     * Ignores lifetime and solution and makes the same fresh model as the extension property.
     */
    @JvmStatic
    fun create(lifetime: Lifetime, solution: Solution): FrontendRefactoringInteractionModel = FrontendRefactoringInteractionModel()

    const val serializationHash = -2260181317513373716L
  }
  override val serializersOwner: ISerializersOwner get() = FrontendRefactoringInteractionModel
  override val serializationHash: Long get() = FrontendRefactoringInteractionModel.serializationHash

  /** The file at the path holds a declaration its rename would rename too. */
  val hasTypeToRenameInFile: RdCall<String, Boolean> get() = _hasTypeToRenameInFile
  val executeCustomLanguageRefactoring: RdCall<CustomLanguageRefactoringData, RefactoringResult> get() = _executeCustomLanguageRefactoring

  init {
    bindableChildren.add("hasTypeToRenameInFile" to _hasTypeToRenameInFile)
    bindableChildren.add("executeCustomLanguageRefactoring" to _executeCustomLanguageRefactoring)
  }

  /**
   * The path call takes a plain string and answers a boolean. The refactoring request goes through
   * AbstractPolymorphic, so its concrete subtype is written with it.
   */
  internal constructor() : this(
    RdCall(FrameworkMarshallers.String, FrameworkMarshallers.Bool),
    RdCall(AbstractPolymorphic(CustomLanguageRefactoringData), RefactoringResult)
  )

  override fun print(printer: PrettyPrinter) {
    printer.print("FrontendRefactoringInteractionModel")
  }

  /**
   * Clones both calls with deepClonePolymorphic rather than making them new.
   */
  override fun deepClone(): FrontendRefactoringInteractionModel = FrontendRefactoringInteractionModel(
    _hasTypeToRenameInFile.deepClonePolymorphic(),
    _executeCustomLanguageRefactoring.deepClonePolymorphic()
  )
}

/**
 * One model per Solution: getOrCreateExtension returns the existing one before making another.
 */
val Solution.frontendRefactoringInteractionModel
  get() = getOrCreateExtension(FrontendRefactoringInteractionModel::class) { FrontendRefactoringInteractionModel() }

/** A refactoring the backend asks the front end to carry out. */
abstract class CustomLanguageRefactoringData {
  companion object : IAbstractDeclaration<CustomLanguageRefactoringData> {
    /**
     * Runs for a type id with no registered subtype. It throws, so the request fails to read
     * rather than arriving as a placeholder.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): CustomLanguageRefactoringData =
      throw IllegalStateException("Unknown refactoring data type $unknownId")
  }
}

/**
 * Renames the file at [filePath] to [newName]; [changeTextOccurrences] also changes the name where it stands in
 * comments and text, [renameType] also renames the declaration that follows the file's name.
 */
data class RenameFileRefactoringData(
  val filePath: String,
  val newName: String,
  val changeTextOccurrences: Boolean,
  val renameType: Boolean
) : CustomLanguageRefactoringData() {
  companion object : IMarshaller<RenameFileRefactoringData> {
    override val _type: KClass<RenameFileRefactoringData> = RenameFileRefactoringData::class
    override val id: RdId get() = RdId.Null.mix("RenameFileRefactoringData")
    /**
     * Reads path, new name, then the two flags; the two booleans are told apart by position only.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      RenameFileRefactoringData(buffer.readString(), buffer.readString(), buffer.readBoolean(), buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RenameFileRefactoringData) {
      buffer.writeString(value.filePath)
      buffer.writeString(value.newName)
      buffer.writeBoolean(value.changeTextOccurrences)
      buffer.writeBoolean(value.renameType)
    }
  }
}

/**
 * RefactoringResult writes this as its ordinal, so the order is part of the format: Success 0,
 * Skipped 1, Failed 2.
 */
enum class RefactoringResultKind { Success, Skipped, Failed }

/** How a front-end refactoring ended, with the project model changes it made (on success). */
data class RefactoringResult(val kind: RefactoringResultKind, val commands: List<RdProjectModelCommand>) {
  companion object : IMarshaller<RefactoringResult> {
    /**
     * Only success carries commands; skipped and failed give an empty list.
     */
    fun success(commands: List<RdProjectModelCommand>) = RefactoringResult(RefactoringResultKind.Success, commands)
    fun skipped() = RefactoringResult(RefactoringResultKind.Skipped, emptyList())
    fun failed() = RefactoringResult(RefactoringResultKind.Failed, emptyList())

    override val _type: KClass<RefactoringResult> = RefactoringResult::class
    override val id: RdId get() = RdId.Null.mix("RefactoringResult")
    /**
     * Reads the kind by ordinal: 2 gives Failed, and a value outside 0..2 throws
     * ArrayIndexOutOfBoundsException. Each command then resolves its concrete type through the
     * registered serializers.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RefactoringResult(
      RefactoringResultKind.values()[buffer.readInt()], buffer.readList { ctx.serializers.readPolymorphic<RdProjectModelCommand>(ctx, buffer) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RefactoringResult) {
      // The ordinal written here is what read indexes values() with.
      buffer.writeInt(value.kind.ordinal)
      buffer.writeList(value.commands) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
    }
  }
}
