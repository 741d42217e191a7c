// Stand-in for the host client's background scheduler of a protocol's scheduler.
package com.jetbrains.rdclient.protocol

import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.reactive.IScheduler

/** Where background protocol work runs: the dispatcher's background scheduler, or the scheduler itself. */
fun IScheduler.getBackgroundScheduler(): IScheduler = (this as? IRdDispatcher)?.backgroundScheduler ?: this

val IScheduler.backgroundScheduler: IScheduler @JvmName("backgroundSchedulerOf") get() = getBackgroundScheduler()
