/*
 * Exposes two optional properties and fifteen calls over rd for test code to drive the backend, as
 * an extension model. The private no-argument constructor builds all seventeen children, each with
 * marshallers for its argument and result, and passes them to the primary constructor. One init
 * block flags the two properties and the next registers every child under its name; print and
 * deepClone walk the same children in the same order. The companion registers marshallers for the
 * bulb state subtypes by id and keeps the shared list, nullable and polymorphic serializers the
 * constructor uses.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic


/**
 * What tests ask of the backend: readiness, settings, caches, documents and files.
 */
class RiderTestModel private constructor(
    private val _ready: RdOptionalProperty<Boolean>,
    private val _bulbTestStateInfo: RdOptionalProperty<BulbTestStateInfo>,
    private val _setEnvVariable: RdCall<RdTestSettingsEntry, Unit>,
    private val _setSettings: RdCall<List<RdTestSettingsEntry>, Unit>,
    private val _resetAllSettings: RdCall<Unit, Unit>,
    private val _resetSettingsLayer: RdCall<Boolean, Unit>,
    private val _isSettingExist: RdCall<String, Boolean>,
    private val _getSettingValue: RdCall<String, String>,
    private val _getMonoPathOnShell: RdCall<Unit, String?>,
    private val _getDotNetCliPathOnShell: RdCall<Unit, String?>,
    private val _cleanupDocuments: RdCall<CleanupData, Unit>,
    private val _waitForCaches: RdCall<String, Long>,
    private val _syncExternalChangeProcessor: RdCall<Unit, Unit>,
    private val _waitForWebFormsAvailabilityCache: RdCall<Unit, Unit>,
    private val _commitPsiFile: RdCall<TextControlId, Long>,
    private val _flushQueueFromTests: RdCall<String, Unit>,
    private val _createSymLink: RdCall<SymLinkArg, Unit>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * bulbTestStateInfo carries subtypes of BulbTestStateInfo through an AbstractPolymorphic
         * serializer, which picks the concrete marshaller by the id written with each value. These
         * registrations supply that lookup for three concrete types, each named by its full class
         * name rather than by a direct reference.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            // The class loader of this companion, handed to each lazy marshaller so that it can
            // find its class by name.
            val classLoader = javaClass.classLoader
            // The compiler does not check the class name string, so renaming or moving the class
            // means changing this string too.
            serializers.register(LazyCompanionMarshaller(RdId(-139483967026244388), classLoader, "com.jetbrains.rider.model.ReadyTestState"))
            serializers.register(LazyCompanionMarshaller(RdId(-8867883545398947249), classLoader, "com.jetbrains.rider.model.NotReadyTestState"))
            serializers.register(LazyCompanionMarshaller(RdId(4218104151321643183), classLoader, "com.jetbrains.rider.model.BulbTestStateInfo_Unknown"))
        }
        
        
        @Deprecated("Use protocol.riderTestModel or revise the extension scope instead", ReplaceWith("protocol.riderTestModel"))
        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): RiderTestModel  {
            return RiderTestModel()
        }
        
        /**
         * Built once and shared by both shell-path calls, which is why their result may be null.
         */
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()
        /**
         * List marshaller over the entry companion, used only by setSettings.
         */
        private val __RdTestSettingsEntryListSerializer = RdTestSettingsEntry.list()
        /**
         * Reads and writes bulbTestStateInfo values of any subtype registered in
         * registerSerializersCore.
         */
        private val __BulbTestStateInfoSerializer = AbstractPolymorphic(BulbTestStateInfo)
        
        /**
         * Returned by every instance's serializationHash below.
         */
        const val serializationHash = 6615602331912441172L
        
    }
    override val serializersOwner: ISerializersOwner get() = RiderTestModel
    override val serializationHash: Long get() = RiderTestModel.serializationHash
    
    //fields
    /**
     * Set to true by the backend when it is ready for a test.
     */
    val ready: IOptProperty<Boolean> get() = _ready
    /**
     * Holds no value until one is set; its values go through the polymorphic serializer in the
     * companion.
     */
    val bulbTestStateInfo: IOptProperty<BulbTestStateInfo> get() = _bulbTestStateInfo
    val setEnvVariable: RdCall<RdTestSettingsEntry, Unit> get() = _setEnvVariable
    /**
     * Sends a whole list in one call, where setEnvVariable sends a single entry.
     */
    val setSettings: RdCall<List<RdTestSettingsEntry>, Unit> get() = _setSettings
    /**
     * Takes and returns Unit, so the caller learns only that the backend has finished.
     */
    val resetAllSettings: RdCall<Unit, Unit> get() = _resetAllSettings
    /**
     * The flag says whether the personal solution layer stays enabled.
     */
    val resetSettingsLayer: RdCall<Boolean, Unit> get() = _resetSettingsLayer
    val isSettingExist: RdCall<String, Boolean> get() = _isSettingExist
    /**
     * Answers with a non-null String, unlike the two shell-path calls below, whose result may be
     * null.
     */
    val getSettingValue: RdCall<String, String> get() = _getSettingValue
    /**
     * The result is nullable, so callers must treat null as a possible answer.
     */
    val getMonoPathOnShell: RdCall<Unit, String?> get() = _getMonoPathOnShell
    val getDotNetCliPathOnShell: RdCall<Unit, String?> get() = _getDotNetCliPathOnShell
    /**
     * The argument goes through CleanupData's own companion marshaller; the result is only
     * completion.
     */
    val cleanupDocuments: RdCall<CleanupData, Unit> get() = _cleanupDocuments
    /**
     * Answers how long the backend waited, in milliseconds.
     */
    val waitForCaches: RdCall<String, Long> get() = _waitForCaches
    /**
     * This call and the next both take and return Unit; their only output is that the call
     * finishes.
     */
    val syncExternalChangeProcessor: RdCall<Unit, Unit> get() = _syncExternalChangeProcessor
    val waitForWebFormsAvailabilityCache: RdCall<Unit, Unit> get() = _waitForWebFormsAvailabilityCache
    /**
     * Answers how long the commit took, in milliseconds.
     */
    val commitPsiFile: RdCall<TextControlId, Long> get() = _commitPsiFile
    /**
     * Takes a String and returns nothing but completion.
     */
    val flushQueueFromTests: RdCall<String, Unit> get() = _flushQueueFromTests
    /**
     * The argument goes through SymLinkArg's own companion marshaller.
     */
    val createSymLink: RdCall<SymLinkArg, Unit> get() = _createSymLink
    //initializer
    init {
        // Set in the first init block, before the next one registers the children; only the two
        // properties get the flag, none of the calls.
        _ready.optimizeNested = true
        _bulbTestStateInfo.optimizeNested = true
    }
    
    init {
        // Each name here matches its getter's name; the strings are not checked against the
        // getters, so a rename must change both.
        bindableChildren.add("ready" to _ready)
        bindableChildren.add("bulbTestStateInfo" to _bulbTestStateInfo)
        bindableChildren.add("setEnvVariable" to _setEnvVariable)
        bindableChildren.add("setSettings" to _setSettings)
        bindableChildren.add("resetAllSettings" to _resetAllSettings)
        bindableChildren.add("resetSettingsLayer" to _resetSettingsLayer)
        bindableChildren.add("isSettingExist" to _isSettingExist)
        bindableChildren.add("getSettingValue" to _getSettingValue)
        bindableChildren.add("getMonoPathOnShell" to _getMonoPathOnShell)
        bindableChildren.add("getDotNetCliPathOnShell" to _getDotNetCliPathOnShell)
        bindableChildren.add("cleanupDocuments" to _cleanupDocuments)
        bindableChildren.add("waitForCaches" to _waitForCaches)
        bindableChildren.add("syncExternalChangeProcessor" to _syncExternalChangeProcessor)
        bindableChildren.add("waitForWebFormsAvailabilityCache" to _waitForWebFormsAvailabilityCache)
        bindableChildren.add("commitPsiFile" to _commitPsiFile)
        bindableChildren.add("flushQueueFromTests" to _flushQueueFromTests)
        bindableChildren.add("createSymLink" to _createSymLink)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<BulbTestStateInfo>(__BulbTestStateInfoSerializer),
        RdCall<RdTestSettingsEntry, Unit>(RdTestSettingsEntry, FrameworkMarshallers.Void),
        RdCall<List<RdTestSettingsEntry>, Unit>(__RdTestSettingsEntryListSerializer, FrameworkMarshallers.Void),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<Boolean, Unit>(FrameworkMarshallers.Bool, FrameworkMarshallers.Void),
        RdCall<String, Boolean>(FrameworkMarshallers.String, FrameworkMarshallers.Bool),
        RdCall<String, String>(FrameworkMarshallers.String, FrameworkMarshallers.String),
        RdCall<Unit, String?>(FrameworkMarshallers.Void, __StringNullableSerializer),
        RdCall<Unit, String?>(FrameworkMarshallers.Void, __StringNullableSerializer),
        RdCall<CleanupData, Unit>(CleanupData, FrameworkMarshallers.Void),
        RdCall<String, Long>(FrameworkMarshallers.String, FrameworkMarshallers.Long),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<TextControlId, Long>(TextControlId, FrameworkMarshallers.Long),
        RdCall<String, Unit>(FrameworkMarshallers.String, FrameworkMarshallers.Void),
        RdCall<SymLinkArg, Unit>(SymLinkArg, FrameworkMarshallers.Void)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints each child on its own indented line in constructor order, between "RiderTestModel
        // (" and a closing ")". A new child has to be added here by hand as well.
        printer.println("RiderTestModel (")
        printer.indent {
            print("ready = "); _ready.print(printer); println()
            print("bulbTestStateInfo = "); _bulbTestStateInfo.print(printer); println()
            print("setEnvVariable = "); _setEnvVariable.print(printer); println()
            print("setSettings = "); _setSettings.print(printer); println()
            print("resetAllSettings = "); _resetAllSettings.print(printer); println()
            print("resetSettingsLayer = "); _resetSettingsLayer.print(printer); println()
            print("isSettingExist = "); _isSettingExist.print(printer); println()
            print("getSettingValue = "); _getSettingValue.print(printer); println()
            print("getMonoPathOnShell = "); _getMonoPathOnShell.print(printer); println()
            print("getDotNetCliPathOnShell = "); _getDotNetCliPathOnShell.print(printer); println()
            print("cleanupDocuments = "); _cleanupDocuments.print(printer); println()
            print("waitForCaches = "); _waitForCaches.print(printer); println()
            print("syncExternalChangeProcessor = "); _syncExternalChangeProcessor.print(printer); println()
            print("waitForWebFormsAvailabilityCache = "); _waitForWebFormsAvailabilityCache.print(printer); println()
            print("commitPsiFile = "); _commitPsiFile.print(printer); println()
            print("flushQueueFromTests = "); _flushQueueFromTests.print(printer); println()
            print("createSymLink = "); _createSymLink.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): RiderTestModel   {
        // Children are cloned one by one and passed back by position. getMonoPathOnShell and
        // getDotNetCliPathOnShell share a type, as do the three Unit-to-Unit calls, so a swapped
        // line would compile. Building through the primary constructor re-runs both init blocks,
        // so the clone gets the optimizeNested flags and its own child registrations.
        return RiderTestModel(
            _ready.deepClonePolymorphic(),
            _bulbTestStateInfo.deepClonePolymorphic(),
            _setEnvVariable.deepClonePolymorphic(),
            _setSettings.deepClonePolymorphic(),
            _resetAllSettings.deepClonePolymorphic(),
            _resetSettingsLayer.deepClonePolymorphic(),
            _isSettingExist.deepClonePolymorphic(),
            _getSettingValue.deepClonePolymorphic(),
            _getMonoPathOnShell.deepClonePolymorphic(),
            _getDotNetCliPathOnShell.deepClonePolymorphic(),
            _cleanupDocuments.deepClonePolymorphic(),
            _waitForCaches.deepClonePolymorphic(),
            _syncExternalChangeProcessor.deepClonePolymorphic(),
            _waitForWebFormsAvailabilityCache.deepClonePolymorphic(),
            _commitPsiFile.deepClonePolymorphic(),
            _flushQueueFromTests.deepClonePolymorphic(),
            _createSymLink.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get()  = ExtThreadingKind.Default
}
