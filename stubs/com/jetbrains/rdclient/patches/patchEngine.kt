// Stand-in for the host client's switch between the patch engine and text-buffer synchronization of documents.
package com.jetbrains.rdclient.patches

import com.intellij.openapi.util.registry.Registry

/** Whether documents and editors are synchronized by the patch engine rather than by text buffers (registry key patch.engine.enabled). */
fun isPatchEngineEnabled(): Boolean = Registry.`is`("patch.engine.enabled", false)

/** Whether typing is synchronized in typing sessions over text buffers: the mode used while the patch engine is off. */
fun isTypingSessionEnabled(): Boolean = !isPatchEngineEnabled()

/** Whether requests go through the newer request executor (registry key patch.engine.new.async.request.executor). */
val isPatchEngineNewAsyncRequestExecutorEnabled: Boolean get() = Registry.`is`("patch.engine.new.async.request.executor", false)
