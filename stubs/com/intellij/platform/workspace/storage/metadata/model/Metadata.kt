// Stand-in for the host platform's workspace metadata model: descriptions of entity types and the value types they hold.
package com.intellij.platform.workspace.storage.metadata.model

import com.intellij.platform.workspace.storage.ConnectionId

sealed interface StorageTypeMetadata {
  val fqName: String
}

sealed class StorageClassMetadata : StorageTypeMetadata

sealed class FinalClassMetadata : StorageClassMetadata() {
  data class ClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>) : FinalClassMetadata()
  data class ObjectMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>) : FinalClassMetadata()
  data class EnumClassMetadata(override val fqName: String, val properties: List<OwnPropertyMetadata>, val supertypes: List<String>, val values: List<String>) : FinalClassMetadata()
  data class KnownClass(override val fqName: String) : FinalClassMetadata()
}

sealed class ExtendableClassMetadata : StorageClassMetadata() {
  data class AbstractClassMetadata(override val fqName: String, val supertypes: List<String>, val subclasses: List<FinalClassMetadata>) : ExtendableClassMetadata()
}

sealed class ValueTypeMetadata {
  sealed class SimpleType : ValueTypeMetadata() {
    abstract val isNullable: Boolean
    data class PrimitiveType(val type: String, override val isNullable: Boolean) : SimpleType()
    data class CustomType(val typeMetadata: StorageClassMetadata, override val isNullable: Boolean) : SimpleType()
  }
  data class ParameterizedType(val generic: SimpleType, val subTypes: List<ValueTypeMetadata>) : ValueTypeMetadata()
  data class EntityReference(val entityFqName: String, val isChild: Boolean, val connectionType: ConnectionId.ConnectionType, val isNullable: Boolean) : ValueTypeMetadata()
}

sealed interface PropertyMetadata {
  val name: String
  val valueType: ValueTypeMetadata
}

data class OwnPropertyMetadata(
  override val name: String,
  override val valueType: ValueTypeMetadata,
  val withDefault: Boolean,
  val isKey: Boolean,
  val isOpen: Boolean,
  val isComputable: Boolean
) : PropertyMetadata

data class ExtPropertyMetadata(
  override val name: String,
  override val valueType: ValueTypeMetadata,
  val withDefault: Boolean,
  val isKey: Boolean,
  val isOpen: Boolean,
  val receiverFqn: String
) : PropertyMetadata

data class EntityMetadata(
  override val fqName: String,
  val properties: List<OwnPropertyMetadata>,
  val supertypes: List<String>,
  val extProperties: List<ExtPropertyMetadata>,
  val entityDataFqName: String,
  val isAbstract: Boolean
) : StorageTypeMetadata
