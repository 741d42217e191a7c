/*
 * Describes progress tasks shared over an rd protocol. RdCancelableProgress holds a task's fixed
 * name and flags, which are sent over the wire. It also holds four reactive children (fraction,
 * name, text and a cancel signal), which are bound under their keys once the object is attached.
 * GlobalProgressModel is a protocol extension with a map of such tasks keyed by Int and one
 * nullable current task, and both use RdCancelableProgress's companion as their value serializer.
 * Code reaches it through IProtocol.globalProgressModel, which gives getOrCreateExtension a fresh
 * model.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal

/**
 * A task with progress shown by one side while the other works: its name, whether the user may cancel it, and
 * the progress (fraction, name, detail text) as it goes; [cancel] is fired when it is cancelled.
 */
class RdCancelableProgress private constructor(
    val taskName: String,
    val isCancelable: Boolean,
    val isIndeterminate: Boolean,
    private val _fraction: RdOptionalProperty<Double>,
    private val _name: RdOptionalProperty<String>,
    private val _text: RdOptionalProperty<String>,
    private val _cancel: RdSignal<Unit>
) : RdBindableBase() {
    /**
     * Gives each child its marshaller: Double for fraction, String for name and text, and Void for
     * the signal. isIndeterminate defaults to false when omitted.
     */
    constructor(taskName: String, isCancelable: Boolean, isIndeterminate: Boolean = false) : this(
        taskName, isCancelable, isIndeterminate,
        RdOptionalProperty(FrameworkMarshallers.Double), RdOptionalProperty(FrameworkMarshallers.String),
        RdOptionalProperty(FrameworkMarshallers.String), RdSignal(FrameworkMarshallers.Void)
    )

    /**
     * These are read-only views of the private children. Each optional property holds no value
     * until one is set.
     */
    val fraction: IOptProperty<Double> get() = _fraction
    val name: IOptProperty<String> get() = _name
    val text: IOptProperty<String> get() = _text
    val cancel: ISignal<Unit> get() = _cancel

    /**
     * Adding each child under its key makes binding this object also bind the child. Without this,
     * the child stays unbound and its changes are not sent.
     */
    init {
        bindableChildren.add("fraction" to _fraction)
        bindableChildren.add("name" to _name)
        bindableChildren.add("text" to _text)
        bindableChildren.add("cancel" to _cancel)
    }

    /**
     * Copies only the constructor values. The current fraction, name and text values and any
     * cancel subscribers are not carried to the clone.
     */
    override fun deepClone() = RdCancelableProgress(taskName, isCancelable, isIndeterminate)

    companion object : ISerializer<RdCancelableProgress> {
        // Reads fields in the order write puts them: id, then taskName, isCancelable and
        // isIndeterminate. The reactive children are not in the buffer, so they start without
        // values.
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCancelableProgress {
            val id = RdId.read(buffer)
            // withId gives the new object the sender's id, so it and its children line up with the
            // sender's copy once bound.
            return RdCancelableProgress(buffer.readString(), buffer.readBoolean(), buffer.readBoolean()).withId(id)
        }

        // The id goes first because read takes it before the other fields.
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCancelableProgress) {
            value.rdid.write(buffer)
            buffer.writeString(value.taskName)
            buffer.writeBoolean(value.isCancelable)
            buffer.writeBoolean(value.isIndeterminate)
        }
    }
}

/**
 * The modal progress shared by the front end and the backend: the backend's tasks by id ([progressState]) and the
 * front end's task ([currentFrontendProgress]); only one is open at a time.
 */
class GlobalProgressModel private constructor(
    private val _progressState: RdMap<Int, RdCancelableProgress>,
    private val _currentFrontendProgress: RdProperty<RdCancelableProgress?>
) : RdExtBase() {
    companion object : ISerializersOwner {
        override fun registerSerializersCore(serializers: ISerializers) {}

        /**
         * Ignores lifetime and protocol and returns an unbound model.
         */
        fun create(lifetime: Lifetime, protocol: IProtocol): GlobalProgressModel = GlobalProgressModel()

        const val serializationHash = 1923304721665813509L
    }

    override val serializersOwner: ISerializersOwner get() = GlobalProgressModel
    override val serializationHash: Long get() = GlobalProgressModel.serializationHash

    /**
     * Keys are Int task ids, and each value is a full bindable RdCancelableProgress, so adding an
     * entry sends its name and flags.
     */
    val progressState: IMutableViewableMap<Int, RdCancelableProgress> get() = _progressState
    /**
     * Holds null when no front-end task is set, which is also its starting value.
     */
    val currentFrontendProgress: IProperty<RdCancelableProgress?> get() = _currentFrontendProgress

    init {
        bindableChildren.add("progressState" to _progressState)
        bindableChildren.add("currentFrontendProgress" to _currentFrontendProgress)
    }

    /**
     * The map uses Int keys with RdCancelableProgress for values. The property starts at null,
     * with nullable() wrapping the same serializer so null can be sent.
     */
    internal constructor() : this(
        RdMap(FrameworkMarshallers.Int, RdCancelableProgress),
        RdProperty<RdCancelableProgress?>(null, nullable(RdCancelableProgress))
    )

    /**
     * Clones to empty state: the map entries and the current task are not copied.
     */
    override fun deepClone() = GlobalProgressModel()
}

val IProtocol.globalProgressModel get() = getOrCreateExtension(GlobalProgressModel::class) { GlobalProgressModel() }
