/*
 * Declares an rd extension with no reactive members of its own. It registers no serializers,
 * prints as an empty body and clones to a fresh instance. Code reaches it through
 * Solution.fileTemplateModel, which hands getOrCreateExtension a factory for a new instance.
 */
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.string.PrettyPrinter

/**
 * The backend's file templates of the solution; the front end only brings the model up (BackendFileTemplatesInitializer).
 */
class FileTemplateModel internal constructor() : RdExtBase() {
    companion object : ISerializersOwner {
        override fun registerSerializersCore(serializers: ISerializers) {
        }

        /**
         * The instance-level serializationHash below returns this constant, so every instance
         * reports the same value.
         */
        const val serializationHash = 6148823367019224418L
    }

    override val serializersOwner: ISerializersOwner get() = FileTemplateModel
    override val serializationHash: Long get() = FileTemplateModel.serializationHash

    override fun print(printer: PrettyPrinter) {
        printer.print("FileTemplateModel ()")
    }

    /**
     * There is no state to copy, so a clone is just a new, unbound instance.
     */
    override fun deepClone(): FileTemplateModel = FileTemplateModel()
}

val Solution.fileTemplateModel get() = getOrCreateExtension(FileTemplateModel::class) { FileTemplateModel() }
