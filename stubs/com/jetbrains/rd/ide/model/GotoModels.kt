// Stand-in for the host's protocol models of go-to and search popups: the popups the front end opens by key, the names
// the backend finds for a typed pattern, the item the user chose, and the declarations of one file.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IMutableViewableMap

/** What a go-to popup searches: types, all symbols, or files. */
enum class GotoKey { Class, Symbol, File;
  companion object { val marshaller = FrameworkMarshallers.enum<GotoKey>() }
}

/** A typed pattern, and whether items outside the solution's projects are wanted too. */
data class GotoInput(val pattern: String, val includeNonProjectItems: Boolean) {
  companion object : IMarshaller<GotoInput> by FrameworkMarshallers.create(GotoInput::class,
    { b -> GotoInput(b.readString(), b.readBoolean()) }, { b, v -> b.writeString(v.pattern); b.writeBoolean(v.includeNonProjectItems) })
}

/** An item the backend found: the name it is listed under, its qualified name, and its file (absolute path) if it has one. */
data class SearchItemData(val shortName: String, val fullName: String, val filePath: String?) {
  companion object : IMarshaller<SearchItemData> by FrameworkMarshallers.create(SearchItemData::class,
    { b -> readItem(b) }, { b, v -> writeItem(b, v) })
}

private fun readItem(b: AbstractBuffer) = SearchItemData(b.readString(), b.readString(), b.readNullable { b.readString() })
private fun writeItem(b: AbstractBuffer, v: SearchItemData) {
  b.writeString(v.shortName); b.writeString(v.fullName); b.writeNullable(v.filePath) { b.writeString(it) }
}

/** The items found for one pattern, in the backend's order. */
data class GotoResults(val items: List<SearchItemData>) {
  companion object : IMarshaller<GotoResults> by FrameworkMarshallers.create(GotoResults::class,
    { b -> GotoResults(b.readList { readItem(b) }) }, { b, v -> b.writeList(v.items) { writeItem(b, it) } })
}

/** A file of a project, asked for the declarations it holds. */
data class RdFileProjectDataForNavigationInfo(val customLocation: String, val fileCanonicalPath: String, val buildAction: String) {
  companion object : IMarshaller<RdFileProjectDataForNavigationInfo> by FrameworkMarshallers.create(RdFileProjectDataForNavigationInfo::class,
    { b -> RdFileProjectDataForNavigationInfo(b.readString(), b.readString(), b.readString()) },
    { b, v -> b.writeString(v.customLocation); b.writeString(v.fileCanonicalPath); b.writeString(v.buildAction) })
}

private object SearchItemArray : IMarshaller<Array<SearchItemData>> by FrameworkMarshallers.create(Array<SearchItemData>::class,
  { b -> b.readList { readItem(b) }.toTypedArray() }, { b, v -> b.writeList(v.toList()) { writeItem(b, it) } })

/** An open go-to popup: the backend answers its patterns with names and is told which item the user chose. */
class SearchPopup private constructor(
  val key: GotoKey,
  private val _getNames: RdCall<GotoInput, GotoResults>,
  private val _itemExecuted: RdCall<SearchItemData, Unit>
) : RdBindableBase() {
  constructor(key: GotoKey) : this(key, RdCall(GotoInput, GotoResults), RdCall(SearchItemData, FrameworkMarshallers.Void))

  val getNames: RdCall<GotoInput, GotoResults> get() = _getNames
  val itemExecuted: RdCall<SearchItemData, Unit> get() = _itemExecuted

  init {
    bindableChildren.add("getNames" to _getNames)
    bindableChildren.add("itemExecuted" to _itemExecuted)
  }

  override fun deepClone() = SearchPopup(key)

  companion object : ISerializer<SearchPopup> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): SearchPopup {
      val id = RdId.read(buffer)
      return SearchPopup(GotoKey.values()[buffer.readInt()]).also { it.identify(Identities(IdKind.Client), id) }
    }

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: SearchPopup) {
      value.rdid.write(buffer)
      buffer.writeInt(value.key.ordinal)
    }
  }
}

/** The solution's go-to host: the open popups by key, and the declarations of a file. */
class GotoModel private constructor(
  private val _searchPopups: RdMap<GotoKey, SearchPopup>,
  private val _requestNavigableDeclarations: RdCall<RdFileProjectDataForNavigationInfo, Array<SearchItemData>>
) : RdExtBase() {
  internal constructor() : this(RdMap(GotoKey.marshaller, SearchPopup), RdCall(RdFileProjectDataForNavigationInfo, SearchItemArray))

  val searchPopups: IMutableViewableMap<GotoKey, SearchPopup> get() = _searchPopups
  val requestNavigableDeclarations: RdCall<RdFileProjectDataForNavigationInfo, Array<SearchItemData>> get() = _requestNavigableDeclarations

  init {
    bindableChildren.add("searchPopups" to _searchPopups)
    bindableChildren.add("requestNavigableDeclarations" to _requestNavigableDeclarations)
  }

  override val serializersOwner: ISerializersOwner get() = GotoModel
  override val serializationHash: Long get() = GotoModel.serializationHash
  override fun deepClone() = GotoModel()

  companion object : ISerializersOwner {
    override fun registerSerializersCore(serializers: ISerializers) {}
    const val serializationHash = 7351902846617204113L
  }
}

val Solution.gotoModel: GotoModel get() = getOrCreateExtension(GotoModel::class) { GotoModel() }
