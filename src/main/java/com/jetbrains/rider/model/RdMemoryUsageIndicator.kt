package com.jetbrains.rider.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal


/**
 * The backend's memory usage as the status bar shows it: the backend sends [state] while
 * [isEnabled] is true; [gcCollect] asks it for a full garbage collection.
 */
class RdMemoryUsageIndicator private constructor(
    private val _isEnabled: RdProperty<Boolean>,
    private val _state: RdOptionalProperty<RdMemoryUsageState>,
    private val _gcCollect: RdSignal<Unit>
) : RdBindableBase() {
    //fields
    val isEnabled: IProperty<Boolean> get() = _isEnabled
    val state: IOptProperty<RdMemoryUsageState> get() = _state
    val gcCollect: ISignal<Unit> get() = _gcCollect

    init {
        bindableChildren.add("isEnabled" to _isEnabled)
        bindableChildren.add("state" to _state)
        bindableChildren.add("gcCollect" to _gcCollect)
    }

    //secondary constructor
    constructor(
    ) : this(
        RdProperty<Boolean>(false, FrameworkMarshallers.Bool),
        RdOptionalProperty<RdMemoryUsageState>(RdMemoryUsageState),
        RdSignal<Unit>(FrameworkMarshallers.Void)
    )

    //deepClone
    override fun deepClone(): RdMemoryUsageIndicator   {
        return RdMemoryUsageIndicator()
    }
}
