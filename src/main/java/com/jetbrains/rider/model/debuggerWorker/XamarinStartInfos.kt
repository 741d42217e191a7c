package com.jetbrains.rider.model.debuggerWorker

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass


/**
 * How the debugger worker reaches a Xamarin app it debugs.
 */
abstract class XamarinStartInfoBase

/**
 * A Xamarin iOS app on a device connected to this Mac over USB: the device's UDID and the port the app's
 * debugger agent listens on.
 */
data class XamarinIOSLocalUsbStartInfo (
    val udid: String,
    val port: Int
) : XamarinStartInfoBase() {
    //companion
    companion object : IMarshaller<XamarinIOSLocalUsbStartInfo> {
        override val _type: KClass<XamarinIOSLocalUsbStartInfo> = XamarinIOSLocalUsbStartInfo::class
        override val id: RdId get() = RdId(-2264051390860612331)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): XamarinIOSLocalUsbStartInfo  {
            return XamarinIOSLocalUsbStartInfo(buffer.readString(), buffer.readInt())
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: XamarinIOSLocalUsbStartInfo)  {
            buffer.writeString(value.udid)
            buffer.writeInt(value.port)
        }
    }
}
