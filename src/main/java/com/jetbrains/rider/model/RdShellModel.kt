/*
 * Groups the backend shell's shared state and its calls in one extension model that both sides
 * bind. The primary constructor takes every reactive child, and the private no-argument
 * constructor builds each one with its marshallers. The init blocks then flag the properties and
 * register all children under fixed names, so that binding reaches them. The properties and the
 * set hold state that either side can change, the signal carries events with no payload, and each
 * RdCall pairs a request marshaller with an answer marshaller. print and deepClone walk the
 * constructor's children in the constructor's order.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableSet
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic


/**
 * The backend shell: its state (started, runtime, caches), the front end's requests to it (shut down,
 * sync, diagnostics) and its requests to the front end (credentials, statistics consent, thread dumps).
 * Calls are exposed as RdCall, the calling and the answering side in one, so that the backend stand-in
 * binds the same model.
 */
class RdShellModel private constructor(
    private val _riderInternalProcesses: RdSet<RiderInternalProcessesInfo>,
    private val _initialized: RdOptionalProperty<Boolean>,
    private val _backendRuntime: RdOptionalProperty<String>,
    private val _waveMarketingName: RdOptionalProperty<String>,
    private val _isApplicationActive: RdProperty<Boolean>,
    private val _cachesCorrupted: RdOptionalProperty<Boolean>,
    private val _shutdownRequest: RdProperty<Boolean>,
    private val _afterCloseSolution: RdSignal<Unit>,
    private val _syncImpulse: RdCall<SyncImpulseArgs, Unit>,
    private val _syncImpulseToCheckLatency: RdCall<Unit, Unit>,
    private val _setClrStackWorkerPid: RdCall<Int, Unit>,
    private val _logException: RdCall<Unit, Unit>,
    private val _startMonitoring: RdCall<Unit, String>,
    private val _sendUsageStatistic: RdCall<Unit, Boolean>,
    private val _getCredentials: RdCall<CredentialsKey, CredentialsValue?>,
    private val _setCredentials: RdCall<RdCredentials, Unit>,
    private val _collectBackendDump: RdCall<RdCollectBackendDumpArgs, String?>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * No types of its own to register: the structs it carries are read by their own marshallers.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        /**
         * Returns a new, unbound model and uses neither the lifetime nor the protocol, so binding
         * is left to the caller, such as the rdShellModel getter through getOrCreateExtension.
         */
        @Deprecated("Use protocol.rdShellModel or revise the extension scope instead", ReplaceWith("protocol.rdShellModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): RdShellModel  {
            return RdShellModel()
        }
        
        /**
         * Nullable wrappers for the two calls whose answers may be null. A presence flag goes
         * before the value, so a null answer sends no payload. As companion fields, they exist
         * before the private constructor passes them on.
         */
        private val __CredentialsValueNullableSerializer = CredentialsValue.nullable()
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()
        
        /**
         * This value is checked against the other side's value when the extension binds, and both
         * sides must carry the same number for the model to be treated as matching.
         */
        const val serializationHash = -5892484414961136698L
        
    }
    /**
     * Point the base class at the companion, so serializer registration and the hash check use the
     * values declared above.
     */
    override val serializersOwner: ISerializersOwner get() = RdShellModel
    override val serializationHash: Long get() = RdShellModel.serializationHash
    
    //fields
    val riderInternalProcesses: IMutableViewableSet<RiderInternalProcessesInfo> get() = _riderInternalProcesses
    /**
     * Set to true by the backend once its shell is up.
     */
    val initialized: IOptProperty<Boolean> get() = _initialized
    /**
     * The runtime the backend runs on, as the backend describes it.
     */
    val backendRuntime: IOptProperty<String> get() = _backendRuntime
    val waveMarketingName: IOptProperty<String> get() = _waveMarketingName
    /**
     * Unlike the optional properties, this one starts at false, so a reader always gets a value
     * even before the other side has set one; the same holds for shutdownRequest.
     */
    val isApplicationActive: IProperty<Boolean> get() = _isApplicationActive
    /**
     * Set by the backend when it finds its caches broken, by the front end to have them dropped.
     */
    val cachesCorrupted: IOptProperty<Boolean> get() = _cachesCorrupted
    /**
     * Set to true by the front end to have the backend end.
     */
    val shutdownRequest: IProperty<Boolean> get() = _shutdownRequest
    /**
     * A signal keeps no value, so a listener that subscribes after a fire never sees that fire,
     * unlike the properties above.
     */
    val afterCloseSolution: ISignal<Unit> get() = _afterCloseSolution
    /**
     * Answered once the backend has handled what was sent before it.
     */
    val syncImpulse: RdCall<SyncImpulseArgs, Unit> get() = _syncImpulse
    /**
     * Both the request and the answer are Unit, so the completed round trip is the whole result.
     */
    val syncImpulseToCheckLatency: RdCall<Unit, Unit> get() = _syncImpulseToCheckLatency
    /**
     * The pid of the stack worker process; zero clears it.
     */
    val setClrStackWorkerPid: RdCall<Int, Unit> get() = _setClrStackWorkerPid
    val logException: RdCall<Unit, Unit> get() = _logException
    /**
     * Answers the address of the monitoring page.
     */
    val startMonitoring: RdCall<Unit, String> get() = _startMonitoring
    /**
     * The request carries nothing; all the information is in the Boolean answer.
     */
    val sendUsageStatistic: RdCall<Unit, Boolean> get() = _sendUsageStatistic
    /**
     * Null when nothing is stored under the key.
     */
    val getCredentials: RdCall<CredentialsKey, CredentialsValue?> get() = _getCredentials
    val setCredentials: RdCall<RdCredentials, Unit> get() = _setCredentials
    /**
     * Answers the path of the dump file, or null when none was made.
     */
    val collectBackendDump: RdCall<RdCollectBackendDumpArgs, String?> get() = _collectBackendDump
    //initializer
    init {
        // Only the six properties are flagged. Their values are Booleans and Strings with no
        // bindable parts inside, so there is nothing nested for them to bind.
        _initialized.optimizeNested = true
        _backendRuntime.optimizeNested = true
        _waveMarketingName.optimizeNested = true
        _isApplicationActive.optimizeNested = true
        _cachesCorrupted.optimizeNested = true
        _shutdownRequest.optimizeNested = true
    }
    
    init {
        // Every child must be added here to be bound with the model, and a child left out would
        // never sync. Child ids are derived from these names, so both sides must use the same
        // names.
        bindableChildren.add("riderInternalProcesses" to _riderInternalProcesses)
        bindableChildren.add("initialized" to _initialized)
        bindableChildren.add("backendRuntime" to _backendRuntime)
        bindableChildren.add("waveMarketingName" to _waveMarketingName)
        bindableChildren.add("isApplicationActive" to _isApplicationActive)
        bindableChildren.add("cachesCorrupted" to _cachesCorrupted)
        bindableChildren.add("shutdownRequest" to _shutdownRequest)
        bindableChildren.add("afterCloseSolution" to _afterCloseSolution)
        bindableChildren.add("syncImpulse" to _syncImpulse)
        bindableChildren.add("syncImpulseToCheckLatency" to _syncImpulseToCheckLatency)
        bindableChildren.add("setClrStackWorkerPid" to _setClrStackWorkerPid)
        bindableChildren.add("logException" to _logException)
        bindableChildren.add("startMonitoring" to _startMonitoring)
        bindableChildren.add("sendUsageStatistic" to _sendUsageStatistic)
        bindableChildren.add("getCredentials" to _getCredentials)
        bindableChildren.add("setCredentials" to _setCredentials)
        bindableChildren.add("collectBackendDump" to _collectBackendDump)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdSet<RiderInternalProcessesInfo>(RiderInternalProcessesInfo),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<String>(FrameworkMarshallers.String),
        RdOptionalProperty<String>(FrameworkMarshallers.String),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdCall<SyncImpulseArgs, Unit>(SyncImpulseArgs, FrameworkMarshallers.Void),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<Int, Unit>(FrameworkMarshallers.Int, FrameworkMarshallers.Void),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<Unit, String>(FrameworkMarshallers.Void, FrameworkMarshallers.String),
        RdCall<Unit, Boolean>(FrameworkMarshallers.Void, FrameworkMarshallers.Bool),
        RdCall<CredentialsKey, CredentialsValue?>(CredentialsKey, __CredentialsValueNullableSerializer),
        RdCall<RdCredentials, Unit>(RdCredentials, FrameworkMarshallers.Void),
        RdCall<RdCollectBackendDumpArgs, String?>(RdCollectBackendDumpArgs, __StringNullableSerializer)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Each child goes on its own indented line, prefixed by its name, in constructor order.
        printer.println("RdShellModel (")
        printer.indent {
            print("riderInternalProcesses = "); _riderInternalProcesses.print(printer); println()
            print("initialized = "); _initialized.print(printer); println()
            print("backendRuntime = "); _backendRuntime.print(printer); println()
            print("waveMarketingName = "); _waveMarketingName.print(printer); println()
            print("isApplicationActive = "); _isApplicationActive.print(printer); println()
            print("cachesCorrupted = "); _cachesCorrupted.print(printer); println()
            print("shutdownRequest = "); _shutdownRequest.print(printer); println()
            print("afterCloseSolution = "); _afterCloseSolution.print(printer); println()
            print("syncImpulse = "); _syncImpulse.print(printer); println()
            print("syncImpulseToCheckLatency = "); _syncImpulseToCheckLatency.print(printer); println()
            print("setClrStackWorkerPid = "); _setClrStackWorkerPid.print(printer); println()
            print("logException = "); _logException.print(printer); println()
            print("startMonitoring = "); _startMonitoring.print(printer); println()
            print("sendUsageStatistic = "); _sendUsageStatistic.print(printer); println()
            print("getCredentials = "); _getCredentials.print(printer); println()
            print("setCredentials = "); _setCredentials.print(printer); println()
            print("collectBackendDump = "); _collectBackendDump.print(printer); println()
        }
        // There is no newline after the closing parenthesis, so an enclosing printer decides what
        // follows.
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): RdShellModel   {
        // The arguments are positional, so they must follow the primary constructor's parameter
        // order. Swapping two children of the same type, such as the Boolean properties
        // initialized and cachesCorrupted, would compile and silently exchange them.
        return RdShellModel(
            _riderInternalProcesses.deepClonePolymorphic(),
            _initialized.deepClonePolymorphic(),
            _backendRuntime.deepClonePolymorphic(),
            _waveMarketingName.deepClonePolymorphic(),
            _isApplicationActive.deepClonePolymorphic(),
            _cachesCorrupted.deepClonePolymorphic(),
            _shutdownRequest.deepClonePolymorphic(),
            _afterCloseSolution.deepClonePolymorphic(),
            _syncImpulse.deepClonePolymorphic(),
            _syncImpulseToCheckLatency.deepClonePolymorphic(),
            _setClrStackWorkerPid.deepClonePolymorphic(),
            _logException.deepClonePolymorphic(),
            _startMonitoring.deepClonePolymorphic(),
            _sendUsageStatistic.deepClonePolymorphic(),
            _getCredentials.deepClonePolymorphic(),
            _setCredentials.deepClonePolymorphic(),
            _collectBackendDump.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get()  = ExtThreadingKind.Default
    /**
     * Kotlin runs property initializers and init blocks in textual order, so this field is set
     * before the init block below adds it; moving that block above this line would register a null
     * child.
     */
    private val _showNotificationPopup = RdCall<NotificationPopupModel, NotificationPopupModelResult>(NotificationPopupModel, NotificationPopupModelResult)
    /**
     * Shows a notification of the backend; the answer, bound, tells what the user does with it.
     */
    val showNotificationPopup: RdCall<NotificationPopupModel, NotificationPopupModelResult> get() = _showNotificationPopup

    init {
        // This child is registered in its own block after the others, so it comes last in
        // bindableChildren.
        bindableChildren.add("showNotificationPopup" to _showNotificationPopup)
    }
}
