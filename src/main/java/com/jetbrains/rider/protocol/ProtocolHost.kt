/*
 * Holds a protocol, its lifetime and the project it is bound to, and exposes that project both as
 * a reactive property and as a StateFlow, kept in step by a subscription made at construction.
 * attach and release are a pair: attach stores this host in the project's user data and sets the
 * project, and release undoes both. init runs every frontend protocol initializer while the
 * dispatcher temporarily allows background-thread use.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdclient.protocol.FrontendProtocolInitializer
import com.jetbrains.rdclient.protocol.RdStartUpSerializerRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

abstract class ProtocolHost(
  override val id: String,
  val lifetimeDefinition: LifetimeDefinition,
  final override val protocol: IProtocol
) : IProtocolHost {

  private var projectInstance: IProperty<Project?> = Property(null)
  override val project: IPropertyView<Project?>
    get() = projectInstance

  final override val projectFlow: StateFlow<Project?> = MutableStateFlow(null)

  override val lifetime: Lifetime
    get() = lifetimeDefinition.lifetime

  init {
    // Every set of the project property is copied into the flow; the cast is needed because the
    // field is declared as a read-only StateFlow.
    projectInstance.advise(lifetime) { (projectFlow as MutableStateFlow<Project?>).value = it }
    RdStartUpSerializerRegistrar.EP_NAME.forEachExtensionSafe {
      it.register(protocol.serializers)
    }
  }

  fun attach(project: Project) {
    // Precondition: no project is attached yet, so release must come first; this is only checked
    // when JVM assertions are enabled.
    assert(this.project.value == null)
    project.putUserData(protocolHostOnProjectKey, this)
    projectInstance.set(project)
  }

  fun release() {
    // Releasing a host with no attached project changes nothing.
    val project = project.value ?: return
    projectInstance.set(null)
    project.putUserData(protocolHostOnProjectKey, null)
  }


  fun init() {
    // This lifetime bounds the dispatcher permission to the initializer loop, and the finally
    // block ends it even if an initializer throws.
    val lifetimeDefinition = LifetimeDefinition()
    try {
      (protocol.scheduler as IRdDispatcher).allowBackgroundThreadAndSuppressPumping(lifetimeDefinition.lifetime)
      FrontendProtocolInitializer.EP_NAME.forEachExtensionSafe {
        it.initialize(protocol)
      }
    }
    finally {
      lifetimeDefinition.terminate()
    }
  }

  companion object {

    /**
     * attach stores this host on the project under this key, and release clears it.
     */
    val protocolHostOnProjectKey: Key<IProtocolHost> = Key.create<IProtocolHost>("ProtocolHostOnProject")

    private val logger = Logger.getInstance(ProtocolHost::class.java)
  }
}
