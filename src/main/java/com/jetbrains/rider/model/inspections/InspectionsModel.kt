/*
 * Declares the solution-level protocol extension for inspections and the argument and list types
 * it exchanges. InspectionsModel keeps its reactive parts under bindableChildren keys. It
 * registers the polymorphic types that nested models such as the tracking nodes and the scope
 * dialog need when they are read. Solution.inspectionsModel gets or makes the one instance for a
 * solution. The result and tracking sessions live in mutable lists of InspectionResultsModel and
 * RdTrackingSession, each a bindable model with its own parts.
 */
package com.jetbrains.rider.model.inspections

import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.ImageSourceIconModel
import com.jetbrains.rd.ide.model.ShellIconModel
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * The solution's code inspections: the inspections a user can run, the run requests, and the power
 * save state the backend takes into account when it analyses.
 */
class InspectionsModel private constructor(
    private val _powerSaveEnabled: RdProperty<Boolean>,
    private val _runInspections: RdSignal<RiderRunInspectionsArgs>,
    private val _getRunnableInspections: RdCall<Unit, RiderRunnableInspectionsModel>,
    private val _showSeverityDialog: RdCall<ShowSeveritySelectionDialogModel, ShowSeveritySelectionDialogResultModel>,
    private val _showCustomInspectionScopeDialog: RdProperty<CustomInspectionScopeDialogArguments?>,
    private val _inspectionsResultSessions: RdList<InspectionResultsModel>,
    private val _trackingSessions: RdList<RdTrackingSession>
) : RdExtBase() {
    companion object : ISerializersOwner {
        /**
         * The three IconModel subtypes also serve readIcon for issues and grouping objects, not
         * only the tracking nodes. BeTextBox is the one BeControl subtype registered for
         * scopeText.
         */
        override fun registerSerializersCore(serializers: ISerializers) {
            // the polymorphic values its parts carry: the scope dialog's text box and the tracking nodes' icons
            serializers.register(BeTextBox)
            serializers.register(FrontendIconModel)
            serializers.register(ShellIconModel)
            serializers.register(ImageSourceIconModel)
        }

        /** Made on the solution as its protocol extension listeners are told of it. */
        @JvmStatic
        fun create(lifetime: Lifetime, solution: Solution): InspectionsModel = InspectionsModel()

        const val serializationHash = -2716436313419905093L
    }
    /**
     * Points back at the companion, so this extension reads with the serializers registered above.
     */
    override val serializersOwner: ISerializersOwner get() = InspectionsModel
    override val serializationHash: Long get() = InspectionsModel.serializationHash

    /**
     * A settable IProperty starting false, from the internal constructor.
     */
    val powerSaveEnabled: IProperty<Boolean> get() = _powerSaveEnabled
    /**
     * Each fire carries one RiderRunInspectionsArgs; a signal gives the sender no reply.
     */
    val runInspections: RdSignal<RiderRunInspectionsArgs> get() = _runInspections
    /**
     * Takes no argument and answers with a RiderRunnableInspectionsModel, whose item order is what
     * inspectionIndex counts into.
     */
    val getRunnableInspections: RdCall<Unit, RiderRunnableInspectionsModel> get() = _getRunnableInspections
    /** The backend asks the user which severity an inspection is to have; the answer waits for the dialog. */
    val showSeverityDialog: RdCall<ShowSeveritySelectionDialogModel, ShowSeveritySelectionDialogResultModel> get() = _showSeverityDialog
    /**
     * Holds null until dialog arguments are set. The value uses the nullable form of the
     * arguments' marshaller, so null is a valid value to send.
     */
    val showCustomInspectionScopeDialog: IProperty<CustomInspectionScopeDialogArguments?> get() = _showCustomInspectionScopeDialog
    /** The runs whose results are shown, one Problems view tab each. */
    val inspectionsResultSessions: IMutableViewableList<InspectionResultsModel> get() = _inspectionsResultSessions
    /**
     * Exposed mutable, like inspectionsResultSessions, so sessions are added and removed straight
     * on the list.
     */
    val trackingSessions: IMutableViewableList<RdTrackingSession> get() = _trackingSessions

    /**
     * Binding keys of the seven parts; the other side's model must use the same names.
     */
    init {
        bindableChildren.add("powerSaveEnabled" to _powerSaveEnabled)
        bindableChildren.add("runInspections" to _runInspections)
        bindableChildren.add("getRunnableInspections" to _getRunnableInspections)
        bindableChildren.add("showSeverityDialog" to _showSeverityDialog)
        bindableChildren.add("showCustomInspectionScopeDialog" to _showCustomInspectionScopeDialog)
        bindableChildren.add("inspectionsResultSessions" to _inspectionsResultSessions)
        bindableChildren.add("trackingSessions" to _trackingSessions)
    }

    /**
     * Makes every part fresh: powerSaveEnabled false, the dialog property null, both session lists
     * empty. Solution.inspectionsModel and create both go through it.
     */
    internal constructor() : this(
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdSignal<RiderRunInspectionsArgs>(RiderRunInspectionsArgs),
        RdCall<Unit, RiderRunnableInspectionsModel>(FrameworkMarshallers.Void, RiderRunnableInspectionsModel),
        RdCall<ShowSeveritySelectionDialogModel, ShowSeveritySelectionDialogResultModel>(ShowSeveritySelectionDialogModel, ShowSeveritySelectionDialogResultModel),
        RdProperty<CustomInspectionScopeDialogArguments?>(null, CustomInspectionScopeDialogArguments.nullable()),
        RdList<InspectionResultsModel>(InspectionResultsModel),
        RdList<RdTrackingSession>(RdTrackingSession)
    )

    /**
     * Prints only the type name, none of the parts' values.
     */
    override fun print(printer: PrettyPrinter) {
        printer.print("InspectionsModel")
    }

    /**
     * Unlike InspectionResultsModel.deepClone, each part here is cloned with deepClonePolymorphic
     * rather than made new.
     */
    override fun deepClone(): InspectionsModel = InspectionsModel(
        _powerSaveEnabled.deepClonePolymorphic(),
        _runInspections.deepClonePolymorphic(),
        _getRunnableInspections.deepClonePolymorphic(),
        _showSeverityDialog.deepClonePolymorphic(),
        _showCustomInspectionScopeDialog.deepClonePolymorphic(),
        _inspectionsResultSessions.deepClonePolymorphic(),
        _trackingSessions.deepClonePolymorphic()
    )
}

/**
 * getOrCreateExtension returns the extension already made for this class on the solution, or else
 * makes one with the lambda, so a Solution holds at most one InspectionsModel.
 */
val Solution.inspectionsModel get() = getOrCreateExtension(InspectionsModel::class) { InspectionsModel() }

/** An inspection the user can run over the solution, as the backend lists it. */
data class RiderRunnableInspectionModel(val id: String, val name: String) : IPrintable {
    companion object : IMarshaller<RiderRunnableInspectionModel> {
        override val _type: KClass<RiderRunnableInspectionModel> = RiderRunnableInspectionModel::class
        override val id: RdId get() = RdId.Null.mix("RiderRunnableInspectionModel")

        /**
         * Reads id then name, the order write uses.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RiderRunnableInspectionModel(buffer.readString(), buffer.readString())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RiderRunnableInspectionModel) {
            buffer.writeString(value.id)
            buffer.writeString(value.name)
        }
    }

    /**
     * Prints the data class's generated toString, which lists id and name.
     */
    override fun print(printer: PrettyPrinter) {
        printer.print(toString())
    }
}

/**
 * Wraps the runnable list so it can be getRunnableInspections' single result; an empty list is
 * written as a zero count.
 */
data class RiderRunnableInspectionsModel(val items: List<RiderRunnableInspectionModel>) : IPrintable {
    companion object : IMarshaller<RiderRunnableInspectionsModel> {
        override val _type: KClass<RiderRunnableInspectionsModel> = RiderRunnableInspectionsModel::class
        override val id: RdId get() = RdId.Null.mix("RiderRunnableInspectionsModel")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
            RiderRunnableInspectionsModel(buffer.readList { RiderRunnableInspectionModel.read(ctx, buffer) })

        /**
         * writeList writes the count, then each item through RiderRunnableInspectionModel's
         * marshaller.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RiderRunnableInspectionsModel) =
            buffer.writeList(value.items) { RiderRunnableInspectionModel.write(ctx, buffer, it) }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print(toString())
    }
}

/**
 * What to run: the runnable inspection at [inspectionIndex] of the listed ones, or (with no index) all
 * inspections over the projects [projectModelIds], or over the whole solution when both are null.
 */
class RiderRunInspectionsArgs(val inspectionIndex: Int?, val projectModelIds: IntArray?) : IPrintable {
    companion object : IMarshaller<RiderRunInspectionsArgs> {
        override val _type: KClass<RiderRunInspectionsArgs> = RiderRunInspectionsArgs::class
        override val id: RdId get() = RdId.Null.mix("RiderRunInspectionsArgs")

        /**
         * Example: inspectionIndex null and projectModelIds [7, 9] read as absent, then present
         * with count 2 followed by 7 and 9. IntArray's initializer runs in index order, so the ids
         * come back in the order written.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = RiderRunInspectionsArgs(
            buffer.readNullable { buffer.readInt() },
            buffer.readNullable { IntArray(buffer.readInt()) { buffer.readInt() } })

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RiderRunInspectionsArgs) {
            buffer.writeNullable(value.inspectionIndex) { buffer.writeInt(it) }
            // Writes the array's size before its elements; that is the count read uses to size the
            // IntArray.
            buffer.writeNullable(value.projectModelIds) { ids -> buffer.writeInt(ids.size); ids.forEach { buffer.writeInt(it) } }
        }
    }

    override fun print(printer: PrettyPrinter) {
        // contentToString is needed because an IntArray's own toString shows no elements. This is
        // a plain class, not a data class, so it has no generated toString or equals.
        printer.print("RiderRunInspectionsArgs(inspectionIndex=$inspectionIndex, projectModelIds=${projectModelIds?.contentToString()})")
    }
}
