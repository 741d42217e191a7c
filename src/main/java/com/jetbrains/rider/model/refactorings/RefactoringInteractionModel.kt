/*
 * Describes, as rd protocol models, the ways the backend drives refactoring UI: a dialog
 * description it sets, a wizard whose current page it sets and whose Next, Back and Cancel come
 * back as signals, and a map of pull sessions keyed by int id, each holding a tree of nodes. All
 * of it hangs off one Solution extension created on first access. Concrete page, control and icon
 * types are read polymorphically, so they must be registered in the extension's serializer owner.
 * Tree nodes carry their children through an optional property, so reading a session recurses as
 * deep as the tree.
 */
package com.jetbrains.rider.model.refactorings

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ide.model.ShellIconModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * The refactorings the backend runs with the user: a dialog it describes, a wizard of pages, and the pull
 * (members) sessions shown in a tool window, by session id.
 */
class RefactoringInteractionModel private constructor(
  private val _currentRefactoringDialog: RdProperty<BeDialog?>,
  private val _currentRefactoring: RdProperty<RefactoringInteraction?>,
  private val _pullToolSessions: RdMap<Int, PullToolSessionModel>,
  private val _terminatePullToolSessions: RdSignal<Unit>
) : RdExtBase() {
  /**
   * Registers the subtypes that polymorphic reads resolve by type id, among them
   * BeRefactoringsPage as the page kind and the icon kinds a PullToolSessionNode carries; a page
   * kind not registered makes AbstractPage.readUnknownInstance throw.
   */
  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {
      serializers.register(BeRefactoringsPage)
      serializers.register(BeUsagesPanel)
      serializers.register(ApplyChangeSignatureModel)
      serializers.register(com.jetbrains.rd.ide.model.RdUsage)
      serializers.register(com.jetbrains.rd.ide.model.RdMergedUsage)
      serializers.register(BeTextBox)
      serializers.register(BeRichText)
      serializers.register(FrontendIconModel)
      serializers.register(ShellIconModel)
      serializers.register(ImageSourceIconModel)
    }

    @JvmStatic
    fun create(lifetime: Lifetime, solution: Solution): RefactoringInteractionModel = RefactoringInteractionModel()

    const val serializationHash = 4410693571825306127L
  }
  override val serializersOwner: ISerializersOwner get() = RefactoringInteractionModel
  override val serializationHash: Long get() = RefactoringInteractionModel.serializationHash

  val currentRefactoringDialog: IProperty<BeDialog?> get() = _currentRefactoringDialog
  val currentRefactoring: IProperty<RefactoringInteraction?> get() = _currentRefactoring
  /**
   * Keyed by session id; values are written and read with PullToolSessionModel's marshaller, given
   * to the map in the internal constructor.
   */
  val pullToolSessions: IMutableViewableMap<Int, PullToolSessionModel> get() = _pullToolSessions
  /** The user closes the pull sessions' tool window tab. */
  val terminatePullToolSessions: ISignal<Unit> get() = _terminatePullToolSessions

  init {
    // Each member is registered so it binds and unbinds together with the extension.
    bindableChildren.add("currentRefactoringDialog" to _currentRefactoringDialog)
    bindableChildren.add("currentRefactoring" to _currentRefactoring)
    bindableChildren.add("pullToolSessions" to _pullToolSessions)
    bindableChildren.add("terminatePullToolSessions" to _terminatePullToolSessions)
  }

  /**
   * Both properties start as null and use nullable marshallers, so clearing them can be sent.
   */
  internal constructor() : this(
    RdProperty<BeDialog?>(null, BeDialog.nullable()),
    RdProperty<RefactoringInteraction?>(null, RefactoringInteraction.nullable()),
    RdMap(FrameworkMarshallers.Int, PullToolSessionModel),
    RdSignal(FrameworkMarshallers.Void)
  )

  override fun print(printer: PrettyPrinter) {
    printer.print("RefactoringInteractionModel")
  }

  override fun deepClone(): RefactoringInteractionModel = RefactoringInteractionModel(
    _currentRefactoringDialog.deepClonePolymorphic(),
    _currentRefactoring.deepClonePolymorphic(),
    _pullToolSessions.deepClonePolymorphic(),
    _terminatePullToolSessions.deepClonePolymorphic()
  )
}

/**
 * One instance per Solution: the internal constructor runs only when no extension of this class
 * exists yet.
 */
val Solution.refactoringInteractionModel get() = getOrCreateExtension(RefactoringInteractionModel::class) { RefactoringInteractionModel() }

/** A page of a refactoring wizard, as the backend describes it. */
abstract class AbstractPage(val title: String) : RdBindableBase() {
  companion object : IAbstractDeclaration<AbstractPage> {
    /**
     * Throws for a page type id with no registered marshaller, which fails the read of the
     * WizardForm holding it.
     */
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): AbstractPage =
      throw IllegalStateException("Unknown refactoring page type $unknownId")
  }
}

/** A page showing a control the backend describes, under the page's title and description. */
class BeRefactoringsPage(title: String, val description: String, val content: BeControl) : AbstractPage(title) {
  /**
   * Only content is bound; title and description are plain strings fixed at construction.
   */
  init {
    bindableChildren.add("content" to content)
  }

  /**
   * content is deep-cloned and cast back to BeControl, as the constructor requires.
   */
  override fun deepClone() = BeRefactoringsPage(title, description, content.deepClone() as BeControl)

  companion object : IMarshaller<BeRefactoringsPage> {
    override val _type: KClass<BeRefactoringsPage> = BeRefactoringsPage::class
    override val id: RdId get() = RdId.Null.mix("BeRefactoringsPage")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeRefactoringsPage {
      val rdid = RdId.read(buffer)
      // Reads title, description, then the control polymorphically, so its concrete type must be
      // registered.
      return BeRefactoringsPage(buffer.readString(), buffer.readString(), ctx.serializers.readPolymorphic(ctx, buffer, BeControl)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeRefactoringsPage) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeString(value.description)
      ctx.serializers.writePolymorphic(ctx, buffer, value.content)
    }
  }
}

/** The wizard's current page and which ways the user can go from it; the last page finishes the refactoring. */
class WizardForm(val page: AbstractPage, val canGoBack: Boolean, val isLastPage: Boolean) : RdBindableBase() {
  init {
    // The page is bound as a child, so its content binds with the form.
    bindableChildren.add("page" to page)
  }

  override fun deepClone() = WizardForm(page.deepClone() as AbstractPage, canGoBack, isLastPage)

  companion object : IMarshaller<WizardForm> {
    override val _type: KClass<WizardForm> = WizardForm::class
    override val id: RdId get() = RdId.Null.mix("WizardForm")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): WizardForm {
      val rdid = RdId.read(buffer)
      // Page first, then canGoBack and isLastPage, as write puts them; a swap of the two flags
      // would go unnoticed, both being booleans.
      return WizardForm(ctx.serializers.readPolymorphic(ctx, buffer, AbstractPage), buffer.readBoolean(), buffer.readBoolean()).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: WizardForm) {
      value.rdid.write(buffer)
      ctx.serializers.writePolymorphic(ctx, buffer, value.page)
      buffer.writeBoolean(value.canGoBack)
      buffer.writeBoolean(value.isLastPage)
    }
  }
}

/** A refactoring run as a wizard: the backend sets the form to show, the user's Next, Back and Cancel go back to it. */
class RefactoringInteraction private constructor(
  val title: String,
  private val _wizardForm: RdOptionalProperty<WizardForm>,
  private val _next: RdSignal<Unit>,
  private val _back: RdSignal<Unit>,
  private val _cancel: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * The wizard starts with no form until a side sets one; the three signals are created fresh.
   */
  constructor(title: String) : this(title, RdOptionalProperty(WizardForm), RdSignal(FrameworkMarshallers.Void),
    RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  val wizardForm: IOptProperty<WizardForm> get() = _wizardForm
  /** Next, or Finish on the last page. */
  val next: ISignal<Unit> get() = _next
  val back: ISignal<Unit> get() = _back
  val cancel: ISignal<Unit> get() = _cancel

  init {
    bindableChildren.add("wizardForm" to _wizardForm)
    bindableChildren.add("next" to _next)
    bindableChildren.add("back" to _back)
    bindableChildren.add("cancel" to _cancel)
  }

  /**
   * The form property is cloned with its value, and the three signals are cloned too, all through
   * deepClonePolymorphic.
   */
  override fun deepClone() = RefactoringInteraction(title, _wizardForm.deepClonePolymorphic(), _next.deepClonePolymorphic(),
    _back.deepClonePolymorphic(), _cancel.deepClonePolymorphic())

  companion object : IMarshaller<RefactoringInteraction> {
    override val _type: KClass<RefactoringInteraction> = RefactoringInteraction::class
    override val id: RdId get() = RdId.Null.mix("RefactoringInteraction")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RefactoringInteraction {
      val rdid = RdId.read(buffer)
      // Only the id and title are in the buffer: the reader's wizardForm starts unset and its
      // signals new, so a form set before the object was written does not arrive with it.
      return RefactoringInteraction(buffer.readString()).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RefactoringInteraction) {
      value.rdid.write(buffer)
      // Writes the title only, matching read; the form, if any, is left out.
      buffer.writeString(value.title)
    }
  }
}

/** The children of a pull session node, once the backend has worked them out. */
class PullToolSessionNodeChildren(val data: List<PullToolSessionNode>) : RdBindableBase() {
  init {
    // Each node binds as a child under its index, such as "data[0]".
    data.forEachIndexed { i, node -> bindableChildren.add("data[$i]" to node) }
  }

  override fun deepClone() = PullToolSessionNodeChildren(data.map { it.deepClone() })

  companion object : IMarshaller<PullToolSessionNodeChildren> {
    override val _type: KClass<PullToolSessionNodeChildren> = PullToolSessionNodeChildren::class
    override val id: RdId get() = RdId.Null.mix("PullToolSessionNodeChildren")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PullToolSessionNodeChildren {
      val rdid = RdId.read(buffer)
      return PullToolSessionNodeChildren(buffer.readList { PullToolSessionNode.read(ctx, buffer) }).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PullToolSessionNodeChildren) {
      value.rdid.write(buffer)
      buffer.writeList(value.data) { PullToolSessionNode.write(ctx, buffer, it) }
    }
  }
}

/**
 * A member a pull refactoring meets a problem with: its text and icon, the fixes the user can choose among
 * ([selectedFix] indexes [possibleFixes], -1 for none), whether it can be changed, and its children.
 */
class PullToolSessionNode private constructor(
  val text: String,
  val icon: IconModel,
  val possibleFixes: List<String>,
  private val _isEnabled: RdOptionalProperty<Boolean>,
  private val _selectedFix: RdOptionalProperty<Int>,
  private val _children: RdOptionalProperty<PullToolSessionNodeChildren>,
  private val _navigate: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * All three properties start unset, and the navigate signal is new.
   */
  constructor(text: String, icon: IconModel, possibleFixes: List<String>) : this(text, icon, possibleFixes,
    RdOptionalProperty(FrameworkMarshallers.Bool), RdOptionalProperty(FrameworkMarshallers.Int),
    RdOptionalProperty(PullToolSessionNodeChildren), RdSignal(FrameworkMarshallers.Void))

  val isEnabled: IOptProperty<Boolean> get() = _isEnabled
  /**
   * Holds an index into possibleFixes; by the class rule -1 means no fix, so it must be checked
   * before indexing.
   */
  val selectedFix: IOptProperty<Int> get() = _selectedFix
  /**
   * Unset until the children are supplied; they are nodes again, so the tree can be of any depth.
   */
  val children: IOptProperty<PullToolSessionNodeChildren> get() = _children
  val navigate: ISignal<Unit> get() = _navigate

  init {
    bindableChildren.add("isEnabled" to _isEnabled)
    bindableChildren.add("selectedFix" to _selectedFix)
    bindableChildren.add("children" to _children)
    bindableChildren.add("navigate" to _navigate)
  }

  /**
   * Clones the properties with their values, the children with their whole subtree.
   */
  override fun deepClone() = PullToolSessionNode(text, icon, possibleFixes, _isEnabled.deepClonePolymorphic(),
    _selectedFix.deepClonePolymorphic(), _children.deepClonePolymorphic(), _navigate.deepClonePolymorphic())

  companion object : IMarshaller<PullToolSessionNode> {
    override val _type: KClass<PullToolSessionNode> = PullToolSessionNode::class
    override val id: RdId get() = RdId.Null.mix("PullToolSessionNode")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PullToolSessionNode {
      val rdid = RdId.read(buffer)
      // Reads text, a non-null polymorphic icon, the fix list and the three properties; the
      // children property reads PullToolSessionNodeChildren, which reads further nodes with this
      // same method, so the read recurses down the tree; navigate is not in the buffer and is made
      // new.
      return PullToolSessionNode(buffer.readString(), ctx.serializers.readPolymorphic(ctx, buffer, IconModel), buffer.readList { buffer.readString() },
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool), RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int),
        RdOptionalProperty.read(ctx, buffer, PullToolSessionNodeChildren), RdSignal(FrameworkMarshallers.Void)).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PullToolSessionNode) {
      value.rdid.write(buffer)
      buffer.writeString(value.text)
      // The icon is required here, unlike the element model's nullable icon, so it is written
      // without a presence flag.
      ctx.serializers.writePolymorphic(ctx, buffer, value.icon)
      buffer.writeList(value.possibleFixes) { buffer.writeString(it) }
      // the node's values go with it, so the front end has them when it shows the node
      RdOptionalProperty.write(ctx, buffer, value._isEnabled)
      RdOptionalProperty.write(ctx, buffer, value._selectedFix)
      RdOptionalProperty.write(ctx, buffer, value._children)
    }
  }
}

/** A pull (members) session: the members with problems, as a tree under [roots]. */
class PullToolSessionModel(val sessionName: String, val roots: List<PullToolSessionNode>) : RdBindableBase() {
  init {
    // Each root binds as a child under its index, such as "roots[0]".
    roots.forEachIndexed { i, node -> bindableChildren.add("roots[$i]" to node) }
  }

  override fun deepClone() = PullToolSessionModel(sessionName, roots.map { it.deepClone() })

  companion object : IMarshaller<PullToolSessionModel> {
    override val _type: KClass<PullToolSessionModel> = PullToolSessionModel::class
    override val id: RdId get() = RdId.Null.mix("PullToolSessionModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PullToolSessionModel {
      val rdid = RdId.read(buffer)
      // Reads the name, then the roots, each of which may recurse through its children.
      return PullToolSessionModel(buffer.readString(), buffer.readList { PullToolSessionNode.read(ctx, buffer) }).withId(rdid)
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PullToolSessionModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.sessionName)
      buffer.writeList(value.roots) { PullToolSessionNode.write(ctx, buffer, it) }
    }
  }
}
