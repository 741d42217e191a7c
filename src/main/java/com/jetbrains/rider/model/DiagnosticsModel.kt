package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty


/**
 * The backend's diagnostics of a solution: its general troubleshooting text, the special paths it
 * names (logs, caches) and its memory-usage indicator.
 */
class DiagnosticsModel private constructor(
    private val _getGeneralInfo: RdCall<Unit, String>,
    private val _specialPaths: RdMap<String, RdSpecialPath>,
    private val _memoryUsageIndicator: RdMemoryUsageIndicator,
    private val _backendDocumentAssertEnabled: RdProperty<Boolean>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        const val serializationHash = 2650389415527871533L

    }
    override val serializersOwner: ISerializersOwner get() = DiagnosticsModel
    override val serializationHash: Long get() = DiagnosticsModel.serializationHash

    //fields
    /**
     * Answers the backend's part of a troubleshooting report.
     */
    val getGeneralInfo: RdCall<Unit, String> get() = _getGeneralInfo
    /**
     * The backend's special paths by an id of the backend's choosing.
     */
    val specialPaths: IMutableViewableMap<String, RdSpecialPath> get() = _specialPaths
    val memoryUsageIndicator: RdMemoryUsageIndicator get() = _memoryUsageIndicator
    /**
     * Set by the backend when the front end is to check that its documents and the backend's stay equal.
     */
    val backendDocumentAssertEnabled: IProperty<Boolean> get() = _backendDocumentAssertEnabled

    init {
        bindableChildren.add("getGeneralInfo" to _getGeneralInfo)
        bindableChildren.add("specialPaths" to _specialPaths)
        bindableChildren.add("memoryUsageIndicator" to _memoryUsageIndicator)
        bindableChildren.add("backendDocumentAssertEnabled" to _backendDocumentAssertEnabled)
    }

    //secondary constructor
    internal constructor(
    ) : this(
        RdCall<Unit, String>(FrameworkMarshallers.Void, FrameworkMarshallers.String),
        RdMap<String, RdSpecialPath>(FrameworkMarshallers.String, RdSpecialPath),
        RdMemoryUsageIndicator(),
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool)
    )

    //deepClone
    override fun deepClone(): DiagnosticsModel   {
        return DiagnosticsModel()
    }
}

val Solution.diagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class) { DiagnosticsModel() }
