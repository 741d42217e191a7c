/*
 * Declares the rd contract for dialogs as one protocol extension made of eight calls, each pairing
 * a request marshaller with a response marshaller. The five file calls share FileDialogParams as
 * their request. Four of them answer with a nullable RdFileSystemPath and the multi-file call with
 * a list, while editText answers with a nullable string. All marshallers are handed straight to
 * each RdCall in the private constructor, using nullable wrappers built once in the companion, so
 * nothing is registered with the serializers.
 */
package com.jetbrains.rider.model.dialog

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.list
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.jvm.JvmStatic


/**
 * Dialogs the backend asks the front end to show: a colour picker, file and folder choosers, a save-file
 * dialog and a text editor. The front end answers each call with what the user chose (null when the
 * dialog was cancelled); the backend answers [validateCurrentText] for the text being edited.
 */
class DialogModel private constructor(
    private val _showColorPickerDialog: RdCall<RgbaColor?, RgbaColor?>,
    private val _browseForOpenFile: RdCall<FileDialogParams, RdFileSystemPath?>,
    private val _browseForOpenFolder: RdCall<FileDialogParams, RdFileSystemPath?>,
    private val _browseForOpenFolderOrFile: RdCall<FileDialogParams, RdFileSystemPath?>,
    private val _browseForOpenMultipleFiles: RdCall<FileDialogParams, List<RdFileSystemPath>>,
    private val _browseForSaveFile: RdCall<FileDialogParams, RdFileSystemPath?>,
    private val _editText: RdCall<EditTextRequest, String?>,
    private val _validateCurrentText: RdCall<EditTextRequestValidationRequest, EditTextRequestValidationResponse>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {

        override fun registerSerializersCore(serializers: ISerializers)  {
        }


        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): DialogModel  {
            return DialogModel()
        }

        /**
         * Built once and shared. The colour wrapper serves as both the request and the response
         * marshaller of showColorPickerDialog, and the path wrapper serves four file calls.
         */
        private val __RgbaColorNullableSerializer = RgbaColor.nullable()
        private val __RdFileSystemPathNullableSerializer = RdFileSystemPath.nullable()
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()

        /**
         * Must equal the hash the other side holds for this model; any change to the calls or
         * their types here needs the same change there.
         */
        const val serializationHash = 4718935021886370551L

    }
    override val serializersOwner: ISerializersOwner get() = DialogModel
    override val serializationHash: Long get() = DialogModel.serializationHash

    //fields
    val showColorPickerDialog: RdCall<RgbaColor?, RgbaColor?> get() = _showColorPickerDialog
    val browseForOpenFile: RdCall<FileDialogParams, RdFileSystemPath?> get() = _browseForOpenFile
    val browseForOpenFolder: RdCall<FileDialogParams, RdFileSystemPath?> get() = _browseForOpenFolder
    val browseForOpenFolderOrFile: RdCall<FileDialogParams, RdFileSystemPath?> get() = _browseForOpenFolderOrFile
    val browseForOpenMultipleFiles: RdCall<FileDialogParams, List<RdFileSystemPath>> get() = _browseForOpenMultipleFiles
    val browseForSaveFile: RdCall<FileDialogParams, RdFileSystemPath?> get() = _browseForSaveFile
    val editText: RdCall<EditTextRequest, String?> get() = _editText
    val validateCurrentText: RdCall<EditTextRequestValidationRequest, EditTextRequestValidationResponse> get() = _validateCurrentText

    //initializer
    init {
        // These names key the calls on the wire and must match the names on the other side.
        bindableChildren.add("showColorPickerDialog" to _showColorPickerDialog)
        bindableChildren.add("browseForOpenFile" to _browseForOpenFile)
        bindableChildren.add("browseForOpenFolder" to _browseForOpenFolder)
        bindableChildren.add("browseForOpenFolderOrFile" to _browseForOpenFolderOrFile)
        bindableChildren.add("browseForOpenMultipleFiles" to _browseForOpenMultipleFiles)
        bindableChildren.add("browseForSaveFile" to _browseForSaveFile)
        bindableChildren.add("editText" to _editText)
        bindableChildren.add("validateCurrentText" to _validateCurrentText)
    }

    //secondary constructor
    private constructor(
    ) : this(
        RdCall<RgbaColor?, RgbaColor?>(__RgbaColorNullableSerializer, __RgbaColorNullableSerializer),
        RdCall<FileDialogParams, RdFileSystemPath?>(FileDialogParams, __RdFileSystemPathNullableSerializer),
        RdCall<FileDialogParams, RdFileSystemPath?>(FileDialogParams, __RdFileSystemPathNullableSerializer),
        RdCall<FileDialogParams, RdFileSystemPath?>(FileDialogParams, __RdFileSystemPathNullableSerializer),
        RdCall<FileDialogParams, List<RdFileSystemPath>>(FileDialogParams, RdFileSystemPath.list()),
        RdCall<FileDialogParams, RdFileSystemPath?>(FileDialogParams, __RdFileSystemPathNullableSerializer),
        RdCall<EditTextRequest, String?>(EditTextRequest, __StringNullableSerializer),
        RdCall<EditTextRequestValidationRequest, EditTextRequestValidationResponse>(EditTextRequestValidationRequest, EditTextRequestValidationResponse)
    )

    //deepClone
    override fun deepClone(): DialogModel   {
        // Passes the cloned calls to the primary constructor in declaration order. Four calls
        // share the same RdCall type, so a swapped argument would still compile but would put a
        // call in the wrong slot. The init block then registers the clones again under the same
        // names.
        return DialogModel(
            _showColorPickerDialog.deepClonePolymorphic(),
            _browseForOpenFile.deepClonePolymorphic(),
            _browseForOpenFolder.deepClonePolymorphic(),
            _browseForOpenFolderOrFile.deepClonePolymorphic(),
            _browseForOpenMultipleFiles.deepClonePolymorphic(),
            _browseForSaveFile.deepClonePolymorphic(),
            _editText.deepClonePolymorphic(),
            _validateCurrentText.deepClonePolymorphic()
        )
    }
}
/**
 * Returns the protocol's single DialogModel, creating it on first access through create, which
 * ignores the lifetime and protocol passed to it.
 */
val IProtocol.dialogModel get() = getOrCreateExtension(DialogModel::class) { @Suppress("DEPRECATION") DialogModel.create(lifetime, this) }
