package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.ISignal
import kotlin.reflect.KClass


/**
 * How serious a backend notification is.
 */
enum class RdNotificationSeverity {
    Info,
    Warning,
    Error
}

/**
 * A notification the backend asks the front end to show: its title and (HTML) body, how serious it is,
 * whether it only goes to the log, whether its body has a link, the titles of its commands (execute,
 * dismiss, more), and the id of a settings page it offers to open.
 */
data class NotificationPopupModel (
    val title: String,
    val body: String,
    val rdNotificationSeverity: RdNotificationSeverity,
    val silent: Boolean,
    val hasHyperlink: Boolean,
    val executeCommandTitle: String?,
    val dismissCommandTitle: String?,
    val additionalActions: List<String>?,
    val openSettingsAction: String?
) {
    //companion
    companion object : IMarshaller<NotificationPopupModel> {
        override val _type: KClass<NotificationPopupModel> = NotificationPopupModel::class
        override val id: RdId get() = RdId(-6417040381447316119)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NotificationPopupModel  {
            return NotificationPopupModel(buffer.readString(), buffer.readString(), buffer.readEnum<RdNotificationSeverity>(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readNullable { buffer.readString() },
                buffer.readNullable { buffer.readString() }, buffer.readNullable { buffer.readList { buffer.readString() } },
                buffer.readNullable { buffer.readString() })
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NotificationPopupModel)  {
            buffer.writeString(value.title)
            buffer.writeString(value.body)
            buffer.writeEnum(value.rdNotificationSeverity)
            buffer.writeBoolean(value.silent)
            buffer.writeBoolean(value.hasHyperlink)
            buffer.writeNullable(value.executeCommandTitle) { buffer.writeString(it) }
            buffer.writeNullable(value.dismissCommandTitle) { buffer.writeString(it) }
            buffer.writeNullable(value.additionalActions) { list -> buffer.writeList(list) { buffer.writeString(it) } }
            buffer.writeNullable(value.openSettingsAction) { buffer.writeString(it) }
        }
    }
}

/**
 * What the user did with a shown notification, told to the backend as it happens: followed the body's
 * link, chose the execute or the dismiss command, or the additional action of an index. Goes by its id;
 * bound as the answer of the call that showed the notification.
 */
class NotificationPopupModelResult private constructor(
    private val _onHyperLinkClick: RdSignal<Unit>,
    private val _onExecuteCommand: RdSignal<Unit>,
    private val _onDismissCommand: RdSignal<Unit>,
    private val _onAdditionalAction: RdSignal<Int>
) : RdBindableBase() {
    constructor() : this(RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void), RdSignal(FrameworkMarshallers.Void),
        RdSignal(FrameworkMarshallers.Int))

    val onHyperLinkClick: ISignal<Unit> get() = _onHyperLinkClick
    val onExecuteCommand: ISignal<Unit> get() = _onExecuteCommand
    val onDismissCommand: ISignal<Unit> get() = _onDismissCommand
    val onAdditionalAction: ISignal<Int> get() = _onAdditionalAction

    init {
        bindableChildren.add("onHyperLinkClick" to _onHyperLinkClick)
        bindableChildren.add("onExecuteCommand" to _onExecuteCommand)
        bindableChildren.add("onDismissCommand" to _onDismissCommand)
        bindableChildren.add("onAdditionalAction" to _onAdditionalAction)
    }

    override fun deepClone() = NotificationPopupModelResult()

    companion object : ISerializer<NotificationPopupModelResult> {
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NotificationPopupModelResult =
            NotificationPopupModelResult().withId(RdId.read(buffer))

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NotificationPopupModelResult) = value.rdid.write(buffer)
    }
}
