// Stand-in for the host platform's base of generated workspace metadata storages: type descriptions and their hashes by name.
package com.intellij.platform.workspace.storage.metadata.impl

import com.intellij.platform.workspace.storage.metadata.model.StorageTypeMetadata

abstract class MetadataStorageBase {
  private val metadataByFqn = HashMap<String, StorageTypeMetadata>()
  private val hashByFqn = HashMap<String, Int>()
  private var initialized = false

  protected abstract fun initializeMetadata()
  protected abstract fun initializeMetadataHash()

  protected fun addMetadata(typeMetadata: StorageTypeMetadata) {
    metadataByFqn[typeMetadata.fqName] = typeMetadata
  }

  protected fun addMetadataHash(typeFqn: String, metadataHash: Int) {
    hashByFqn[typeFqn] = metadataHash
  }

  @Synchronized
  private fun ensureInitialized() {
    if (initialized) return
    initializeMetadata()
    initializeMetadataHash()
    initialized = true
  }

  fun getMetadataByTypeFqn(fqName: String): StorageTypeMetadata {
    ensureInitialized()
    return metadataByFqn[fqName] ?: error("No metadata for $fqName")
  }

  fun getMetadataHashByTypeFqn(fqName: String): Int? {
    ensureInitialized()
    return hashByFqn[fqName]
  }
}
