/*
 * Defines the wire shapes for inspection result runs, tracking trees and two dialogs the backend
 * drives. Each type has a companion IMarshaller whose read must take fields in exactly the order
 * its write puts them. The plain data classes carry their whole value in the buffer. The
 * RdBindableBase classes write their RdId and constant fields, plus, for tracking nodes, sessions
 * and scope arguments, the current values of some optional properties, and keep their reactive
 * parts under named bindableChildren keys. Nullable icons go through readIcon and writeIcon, so
 * every IconModel subtype sent must be registered in the context's serializers, as
 * InspectionsModel does.
 */
package com.jetbrains.rider.model.inspections

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdUsageGroupNavigationData
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass

/**
 * Resolves the icon's concrete IconModel type through ctx.serializers rather than a fixed
 * marshaller, and accepts null. Both nullable icon fields in this file read through here, which
 * keeps them in step with writeIcon.
 */
private fun readIcon(ctx: SerializationCtx, buffer: AbstractBuffer): IconModel? =
  ctx.serializers.readPolymorphicNullable(ctx, buffer, IconModel)

/**
 * Counterpart of readIcon: a null icon is written as null, so the reader gets null back rather
 * than some default icon.
 */
private fun writeIcon(ctx: SerializationCtx, buffer: AbstractBuffer, icon: IconModel?) =
  ctx.serializers.writePolymorphicNullable(ctx, buffer, icon)

/** A group an issue falls in under one grouping rule ([groupId]): equal groups share a node in the results tree. */
data class IssueGroupingObjectModel(val groupId: String, val text: String, val icon: IconModel?) {
  // Wire order is groupId, text, icon. Both strings share one type, so swapping their order on one
  // side only would silently exchange id and text rather than fail.
  companion object : IMarshaller<IssueGroupingObjectModel> {
    override val _type: KClass<IssueGroupingObjectModel> = IssueGroupingObjectModel::class
    /**
     * The id is mixed from the type-name string alone and recomputed on each get, so the same
     * string on both sides is what pairs the two types.
     */
    override val id: RdId get() = RdId.Null.mix("IssueGroupingObjectModel")
    /**
     * Kotlin evaluates constructor arguments left to right, so the three reads consume the buffer
     * in the order write fills it.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      IssueGroupingObjectModel(buffer.readString(), buffer.readString(), readIcon(ctx, buffer))

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IssueGroupingObjectModel) {
      buffer.writeString(value.groupId)
      buffer.writeString(value.text)
      writeIcon(ctx, buffer, value.icon)
    }
  }
}

/** One issue found: its [index] among the session's issues, its text and icon, and the groups it falls in. */
data class IssueModel(val index: Int, val text: String, val icon: IconModel?, val groups: List<IssueGroupingObjectModel>) {
  /**
   * Wire order is index, text, icon, then the groups list, each group handled by
   * IssueGroupingObjectModel's own marshaller.
   */
  companion object : IMarshaller<IssueModel> {
    override val _type: KClass<IssueModel> = IssueModel::class
    override val id: RdId get() = RdId.Null.mix("IssueModel")
    /**
     * An issue with no groups round-trips as an empty list: readList reads a zero count and builds
     * nothing.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = IssueModel(
      buffer.readInt(), buffer.readString(), readIcon(ctx, buffer), buffer.readList { IssueGroupingObjectModel.read(ctx, buffer) })

    /**
     * Must mirror read: the int index first, the groups list last.
     */
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IssueModel) {
      buffer.writeInt(value.index)
      buffer.writeString(value.text)
      writeIcon(ctx, buffer, value.icon)
      buffer.writeList(value.groups) { IssueGroupingObjectModel.write(ctx, buffer, it) }
    }
  }
}

/** Asks the backend to navigate to the issue at [index]. */
data class InspectionResultNavigateTo(val index: Int, val activate: Boolean) {
  companion object : IMarshaller<InspectionResultNavigateTo> {
    override val _type: KClass<InspectionResultNavigateTo> = InspectionResultNavigateTo::class
    override val id: RdId get() = RdId.Null.mix("InspectionResultNavigateTo")
    /**
     * Reads index then activate, matching write below.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = InspectionResultNavigateTo(buffer.readInt(), buffer.readBoolean())
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: InspectionResultNavigateTo) {
      buffer.writeInt(value.index)
      buffer.writeBoolean(value.activate)
    }
  }
}

/** One run of inspections: the issues the backend finds, appended as it goes, while [isCalculating] is on. */
class InspectionResultsModel private constructor(
  val searchLabel: String,
  private val _issues: RdList<IssueModel>,
  private val _isCalculating: RdProperty<Boolean>,
  private val _navigateTo: RdSignal<InspectionResultNavigateTo>,
  private val _navigateToGroup: RdSignal<RdUsageGroupNavigationData>,
  private val _close: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * Fresh parts for a new run: no issues, isCalculating false, and signals with no subscribers.
   * The marshallers passed here fix how each part's values are encoded once bound.
   */
  constructor(searchLabel: String) : this(
    searchLabel, RdList(IssueModel), RdProperty(false, FrameworkMarshallers.Bool), RdSignal(InspectionResultNavigateTo),
    RdSignal(RdUsageGroupNavigationData), RdSignal(FrameworkMarshallers.Void))

  /**
   * Handed out as the read-only IViewableList, so adding goes through addIssue; InspectionsModel,
   * by contrast, exposes its session lists as mutable.
   */
  val issues: IViewableList<IssueModel> get() = _issues
  val isCalculating: IProperty<Boolean> get() = _isCalculating
  val navigateTo: ISignal<InspectionResultNavigateTo> get() = _navigateTo
  val navigateToGroup: ISignal<RdUsageGroupNavigationData> get() = _navigateToGroup
  val close: ISignal<Unit> get() = _close

  /** Issues are added on the backend's side; this side adds them only when it is the backend. */
  fun addIssue(issue: IssueModel) = _issues.add(issue)

  /**
   * These key strings name each child when the model binds. The other side must use the same keys
   * for the parts to pair up, so renaming one breaks that link.
   */
  init {
    bindableChildren.add("issues" to _issues)
    bindableChildren.add("isCalculating" to _isCalculating)
    bindableChildren.add("navigateTo" to _navigateTo)
    bindableChildren.add("navigateToGroup" to _navigateToGroup)
    bindableChildren.add("close" to _close)
  }

  /**
   * The clone keeps searchLabel only. Its issues list, isCalculating and signals are new and
   * empty, exactly as the public constructor makes them.
   */
  override fun deepClone() = InspectionResultsModel(searchLabel)

  companion object : IMarshaller<InspectionResultsModel> {
    override val _type: KClass<InspectionResultsModel> = InspectionResultsModel::class
    override val id: RdId get() = RdId.Null.mix("InspectionResultsModel")
    // Only the id and searchLabel are in the buffer, so the read instance starts with no issues
    // and isCalculating false. withId gives it the sender's RdId so the two instances correspond.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): InspectionResultsModel {
      val rdid = RdId.read(buffer)
      return InspectionResultsModel(buffer.readString()).withId(rdid)
    }

    // The id goes first because read takes it first, then the label.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: InspectionResultsModel) {
      value.rdid.write(buffer)
      buffer.writeString(value.searchLabel)
    }
  }
}

/** A node of a tracking tree (value origin, call tracking): its text, icons and children, which the backend fills in. */
class RdTrackingTreeNode private constructor(
  val hasChildren: Boolean,
  val icons: List<IconModel>,
  private val _text: RdOptionalProperty<RichTextModel>,
  private val _children: RdOptionalProperty<List<RdTrackingTreeNode>>,
  private val _isExpanded: RdProperty<Boolean>,
  private val _navigateTo: RdSignal<Boolean>
) : RdBindableBase() {
  /**
   * A new node has text and children unset (no value at all), isExpanded false and a navigateTo
   * signal with no subscribers.
   */
  constructor(hasChildren: Boolean, icons: List<IconModel>) : this(
    hasChildren, icons, RdOptionalProperty(RichTextModel), RdOptionalProperty(RdTrackingTreeNode.list()),
    RdProperty(false, FrameworkMarshallers.Bool), RdSignal(FrameworkMarshallers.Bool))

  val text: IOptProperty<RichTextModel> get() = _text
  /**
   * An unset value and an empty list are distinct states here. hasChildren is a constant fixed at
   * construction, independent of whether children has been set.
   */
  val children: IOptProperty<List<RdTrackingTreeNode>> get() = _children
  val isExpanded: IProperty<Boolean> get() = _isExpanded
  /** Fired with whether the editor is to take the focus. */
  val navigateTo: ISignal<Boolean> get() = _navigateTo

  /**
   * Keys under which the four reactive parts bind; they must match on both sides.
   */
  init {
    bindableChildren.add("text" to _text)
    bindableChildren.add("children" to _children)
    bindableChildren.add("isExpanded" to _isExpanded)
    bindableChildren.add("navigateTo" to _navigateTo)
  }

  /**
   * Keeps hasChildren and icons; text and children start unset and isExpanded false in the clone.
   */
  override fun deepClone() = RdTrackingTreeNode(hasChildren, icons)

  companion object : IMarshaller<RdTrackingTreeNode> {
    override val _type: KClass<RdTrackingTreeNode> = RdTrackingTreeNode::class
    override val id: RdId get() = RdId.Null.mix("RdTrackingTreeNode")
    // Reads id, hasChildren, icons, then the current text and children. The children use this
    // class's own list marshaller, so each child recurses through this read, and a node whose
    // subtree is set arrives with all of it. isExpanded and navigateTo are not in the buffer and
    // start false and empty.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTrackingTreeNode {
      val rdid = RdId.read(buffer)
      val hasChildren = buffer.readBoolean()
      // These icons are non-null and read with readPolymorphic directly, not through readIcon, but
      // still need their concrete types registered.
      val icons = buffer.readList { ctx.serializers.readPolymorphic(ctx, buffer, IconModel) }
      // the text and children go with the node, so the tree has them when the node arrives
      return RdTrackingTreeNode(hasChildren, icons, RdOptionalProperty.read(ctx, buffer, RichTextModel), RdOptionalProperty.read(ctx, buffer, RdTrackingTreeNode.list()),
        RdProperty(false, FrameworkMarshallers.Bool), RdSignal(FrameworkMarshallers.Bool)).withId(rdid)
    }

    // Same order as read. isExpanded is not written, so a node's expanded state is not part of its
    // value in the buffer.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTrackingTreeNode) {
      value.rdid.write(buffer)
      buffer.writeBoolean(value.hasChildren)
      buffer.writeList(value.icons) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
      RdOptionalProperty.write(ctx, buffer, value._text)
      RdOptionalProperty.write(ctx, buffer, value._children)
    }
  }
}

/** A tracking session shown as a tab of the "Find" tool window while it lives. */
class RdTrackingSession private constructor(
  val title: String,
  val possibleQualifiers: List<String>,
  private val _treeRoot: RdOptionalProperty<RdTrackingTreeNode>,
  private val _selectedQualifier: RdOptionalProperty<Int>,
  private val _close: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * A new session has no tree root and no selected qualifier yet; both optional properties start
   * unset.
   */
  constructor(title: String, possibleQualifiers: List<String>) : this(
    title, possibleQualifiers, RdOptionalProperty(RdTrackingTreeNode), RdOptionalProperty(FrameworkMarshallers.Int),
    RdSignal(FrameworkMarshallers.Void))

  val treeRoot: IOptProperty<RdTrackingTreeNode> get() = _treeRoot
  val selectedQualifier: IOptProperty<Int> get() = _selectedQualifier
  val close: ISignal<Unit> get() = _close

  /**
   * Binding keys; they must match the other side's.
   */
  init {
    bindableChildren.add("treeRoot" to _treeRoot)
    bindableChildren.add("selectedQualifier" to _selectedQualifier)
    bindableChildren.add("close" to _close)
  }

  /**
   * The clone keeps title and possibleQualifiers; root and selection start unset.
   */
  override fun deepClone() = RdTrackingSession(title, possibleQualifiers)

  companion object : IMarshaller<RdTrackingSession> {
    override val _type: KClass<RdTrackingSession> = RdTrackingSession::class
    override val id: RdId get() = RdId.Null.mix("RdTrackingSession")
    // Reads id, title and the qualifier strings, then the current root and selection. The root is
    // decoded by RdTrackingTreeNode's marshaller, which brings that node's own set text and
    // children along. close starts with no subscribers.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdTrackingSession {
      val rdid = RdId.read(buffer)
      // the tree's root goes with the session, so its tab has it when the session arrives
      return RdTrackingSession(buffer.readString(), buffer.readList { buffer.readString() }, RdOptionalProperty.read(ctx, buffer, RdTrackingTreeNode),
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int), RdSignal(FrameworkMarshallers.Void)).withId(rdid)
    }

    // Mirrors read. An unset root or selection is written as unset and reads back unset.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdTrackingSession) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeList(value.possibleQualifiers) { buffer.writeString(it) }
      RdOptionalProperty.write(ctx, buffer, value._treeRoot)
      RdOptionalProperty.write(ctx, buffer, value._selectedQualifier)
    }
  }
}

/** What the user asked severity to be set to, and for which inspection; both null when the dialog was cancelled. */
data class ShowSeveritySelectionDialogResultModel(val severity: String?, val inspectionId: String?) {
  /**
   * Each field is written through writeNullable on its own, so a result with just one null field
   * round-trips as well as the all-null one.
   */
  companion object : IMarshaller<ShowSeveritySelectionDialogResultModel> {
    override val _type: KClass<ShowSeveritySelectionDialogResultModel> = ShowSeveritySelectionDialogResultModel::class
    override val id: RdId get() = RdId.Null.mix("ShowSeveritySelectionDialogResultModel")
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
      ShowSeveritySelectionDialogResultModel(buffer.readNullable { buffer.readString() }, buffer.readNullable { buffer.readString() })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ShowSeveritySelectionDialogResultModel) {
      buffer.writeNullable(value.severity) { buffer.writeString(it) }
      buffer.writeNullable(value.inspectionId) { buffer.writeString(it) }
    }
  }
}

/** The backend asks which severity the inspection [inspectionId] ([title]) is to have, among [severities]. */
data class ShowSeveritySelectionDialogModel(val inspectionId: String, val title: String, val severities: List<String>, val currentSeverity: String) {
  companion object : IMarshaller<ShowSeveritySelectionDialogModel> {
    override val _type: KClass<ShowSeveritySelectionDialogModel> = ShowSeveritySelectionDialogModel::class
    override val id: RdId get() = RdId.Null.mix("ShowSeveritySelectionDialogModel")
    /**
     * Reads inspectionId, title, the severity list, then currentSeverity. All are strings, so a
     * reorder on one side misassigns values without any read error.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = ShowSeveritySelectionDialogModel(
      buffer.readString(), buffer.readString(), buffer.readList { buffer.readString() }, buffer.readString())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ShowSeveritySelectionDialogModel) {
      buffer.writeString(value.inspectionId)
      buffer.writeString(value.title)
      buffer.writeList(value.severities) { buffer.writeString(it) }
      buffer.writeString(value.currentSeverity)
    }
  }
}

/**
 * Carried by FrameworkMarshallers.enum, which writes the ordinal, so both sides must list
 * Solution, Project, Custom in the same order.
 */
enum class RiderInspectionScopeModel { Solution, Project, Custom }

/** The scope dialog the backend opens: the chosen scope and the custom scope's text box go both ways while it is shown. */
class CustomInspectionScopeDialogArguments private constructor(
  val title: String,
  val currentProjectName: String?,
  private val _selectedScope: RdOptionalProperty<RiderInspectionScopeModel>,
  private val _scopeText: RdOptionalProperty<BeControl>,
  private val _okClicked: RdSignal<Unit>,
  private val _cancelClicked: RdSignal<Unit>
) : RdBindableBase() {
  /**
   * Scope and text control start unset. AbstractPolymorphic(BeControl) lets any registered
   * BeControl subtype travel as scopeText; InspectionsModel registers BeTextBox.
   */
  constructor(title: String, currentProjectName: String?) : this(
    title, currentProjectName, RdOptionalProperty(FrameworkMarshallers.enum<RiderInspectionScopeModel>()),
    RdOptionalProperty(AbstractPolymorphic(BeControl)), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void))

  val selectedScope: IOptProperty<RiderInspectionScopeModel> get() = _selectedScope
  val scopeText: IOptProperty<BeControl> get() = _scopeText
  val okClicked: ISignal<Unit> get() = _okClicked
  val cancelClicked: ISignal<Unit> get() = _cancelClicked

  init {
    bindableChildren.add("selectedScope" to _selectedScope)
    bindableChildren.add("scopeText" to _scopeText)
    bindableChildren.add("okClicked" to _okClicked)
    bindableChildren.add("cancelClicked" to _cancelClicked)
  }

  override fun deepClone() = CustomInspectionScopeDialogArguments(title, currentProjectName)

  companion object : IMarshaller<CustomInspectionScopeDialogArguments> {
    override val _type: KClass<CustomInspectionScopeDialogArguments> = CustomInspectionScopeDialogArguments::class
    override val id: RdId get() = RdId.Null.mix("CustomInspectionScopeDialogArguments")
    // Reads id, title, the nullable project name, then the current scope and text control;
    // okClicked and cancelClicked start with no subscribers.
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CustomInspectionScopeDialogArguments {
      val rdid = RdId.read(buffer)
      // the scope and its text go with the arguments: the dialog reads them as it opens
      return CustomInspectionScopeDialogArguments(buffer.readString(), buffer.readNullable { buffer.readString() },
        RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.enum<RiderInspectionScopeModel>()),
        RdOptionalProperty.read(ctx, buffer, AbstractPolymorphic(BeControl)), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void)).withId(rdid)
    }

    // Mirrors read. A null currentProjectName goes through writeNullable and reads back null.
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CustomInspectionScopeDialogArguments) {
      value.rdid.write(buffer)
      buffer.writeString(value.title)
      buffer.writeNullable(value.currentProjectName) { buffer.writeString(it) }
      RdOptionalProperty.write(ctx, buffer, value._selectedScope)
      RdOptionalProperty.write(ctx, buffer, value._scopeText)
    }
  }
}
