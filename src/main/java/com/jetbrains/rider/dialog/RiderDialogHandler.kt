/*
 * Connects the dialog requests in a DialogModel to IntelliJ UI dialogs and sends each result back
 * as a model value. handleEvents installs one handler per request kind. The open-file handlers
 * share one pipeline. They build a FileChooserDescriptor, and showFileDialog then narrows it by
 * extension, picks a start folder and shows either a file chooser or a path chooser. getPaths then
 * turns the selected VirtualFiles into RdFileSystemPath values. Single-result requests reduce that
 * list to one path, or to null, with getPathDialogResult.
 */
package com.jetbrains.rider.dialog

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.ColorPicker
import com.intellij.ui.ColorPickerListener
import com.jetbrains.rd.ide.model.RgbaColor
import com.jetbrains.rdclient.util.idea.toIOFile
import com.jetbrains.rider.model.dialog.ChooseFileType
import com.jetbrains.rider.model.dialog.DialogModel
import com.jetbrains.rider.model.dialog.EditTextRequest
import com.jetbrains.rider.model.dialog.FileDialogParams
import com.jetbrains.rider.model.dialog.RdFileSystemPath
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.awt.Color
import java.util.Locale
import kotlin.Lazy

fun DialogModel.handleEvents(projectProp: () -> Project?, logger: Logger)
{
    // Every handler below shares this lazy value, so the project supplier runs on the first dialog
    // request and its result is reused by all later requests.
    val project = lazy { projectProp() }
    showColorPickerDialog.set { color -> showColorPicker(project, color) }

    browseForOpenFile.set { params ->
        browseForOpenFile(logger, project, params)
    }

    browseForOpenFolder.set { params ->
        browseForOpenFolder(logger, project, params)
    }

    browseForOpenFolderOrFile.set { params ->
        browseForOpenFolderOrFile(logger, project, params)
    }

    browseForOpenMultipleFiles.set { params ->
        browseForOpenMultipleFiles(logger, project, params)
    }

    browseForSaveFile.set { params ->
        browseForSaveFile(project, params)
    }

    editText.set { args ->
        editText(this, args)
    }
}

/**
 * Returns null when the user cancels the picker. Otherwise the chosen colour is copied channel by
 * channel, alpha included, into an RgbaColor.
 */
private fun DialogModel.showColorPicker(project: Lazy<Project?>, color: RgbaColor?): RgbaColor?
{
    val intelliJColor = color?.let { Color(it.red, it.green, it.blue, it.alpha) }
    val languageSpecificColorInfo = emptyList<ColorPickerListener>()
    // Fails with an error, rather than opening an unparented dialog, when no parent window can be
    // suggested.
    val window = WindowManager.getInstance().suggestParentWindow(project.value)
        ?: error("Can't find parent window for ${project.value}")
    val resultColor =
        ColorPicker.showDialog(window, RdClientDotnetBundle.message("dialog.title.choose.color"), intelliJColor, true, languageSpecificColorInfo, false) ?: return null
    return RgbaColor(resultColor.red, resultColor.green, resultColor.blue, resultColor.alpha)
}

/**
 * Returns every selected path. It returns an empty list when nothing is chosen, and it throws
 * through getSingleFileType if more than one file type is given.
 */
private fun showFileDialog(dialogParams: FileDialogParams, project: Project?, fileChooserDescriptor: FileChooserDescriptor,
                           logger: Logger) : List<RdFileSystemPath>
{
    val filterFileExtensions = getSingleFileType(dialogParams.fileTypes)
        ?.extensions
        ?.map { it.lowercase(Locale.getDefault()) }?.toSet()

    // A "*" extension, or no file type at all, leaves the descriptor unfiltered.
    val fileFilteredChooserDescriptor =
        if (filterFileExtensions != null && !filterFileExtensions.contains("*"))
            fileChooserDescriptor.withFileFilter { it.extension?.lowercase(Locale.getDefault()) in filterFileExtensions }
        else
            fileChooserDescriptor

    val initialDir = findInitialDir(project, dialogParams.initialDir)

    val resultPaths : MutableList<RdFileSystemPath> = mutableListOf()
    // The chooser entry points take the start folder as an optional argument, so a missing folder
    // becomes an empty array.
    val virtualFiles = if (initialDir != null) arrayOf(initialDir) else emptyArray()

    if (fileFilteredChooserDescriptor.isChooseFiles)
    {
        val chooser = FileChooserFactory.getInstance().createFileChooser(fileFilteredChooserDescriptor, project, null)
        val vfs = chooser.choose(project, *virtualFiles)
        getPaths(logger, vfs.asIterable(), resultPaths)
    }
    else
    {
        // The path chooser reports its selection through a callback, which writes into resultPaths
        // before the function returns it.
        val chooser = FileChooserFactory.getInstance().createPathChooser(fileFilteredChooserDescriptor, project, null)
        chooser.choose(virtualFiles.firstOrNull()) { getPaths(logger, it, resultPaths) }
    }

    return resultPaths
}

/**
 * Uses the requested folder when the local file system can resolve it, and falls back to the
 * project's base directory otherwise. It returns null when neither exists.
 */
private fun findInitialDir(project: Project?, initialDir: RdFileSystemPath) : VirtualFile?
{
    val localDir = LocalFileSystem.getInstance().findFileByPath(initialDir.path)
    return localDir ?: project?.baseDir
}

/**
 * Zero types means no filter and one type is returned as it is. Two or more types throw an error.
 */
fun getSingleFileType(fileTypes: List<ChooseFileType>): ChooseFileType? = when
{
    fileTypes.isEmpty() -> null
    fileTypes.size == 1 -> fileTypes[0]
    else -> error("Can use only one file filter")
}

fun getFilter(fileTypes: List<ChooseFileType>): FileType? =
    getSingleFileType(fileTypes)
        ?.let(::DialogFileType)

/**
 * Files whose canonicalPath is null are skipped and traced. The others are appended as absolute IO
 * paths to resultCollection, or to a new list when none is passed.
 */
fun getPaths(logger: Logger, files: Iterable<VirtualFile>, resultCollection : MutableList<RdFileSystemPath>? = null) : List<RdFileSystemPath>
{
    val result = resultCollection ?: mutableListOf()

    for (f in files)
    {
        if (f.canonicalPath != null)
            result.add(RdFileSystemPath(f.toIOFile().absolutePath))
        else
            logger.trace("canonicalPath is null")
    }

    return result
}

/**
 * Yields null when the dialog returned no wrapper or the chosen file has no canonical path.
 */
fun getPathForSaveDialog(wrapper: VirtualFileWrapper?): RdFileSystemPath? =
    wrapper
        ?.run { file.canonicalPath ?: return@run null }
        ?.let(::RdFileSystemPath)

/**
 * Only a selection of exactly one path gives a result. An empty selection and a selection of
 * several paths both give null.
 */
fun getPathDialogResult(paths: List<RdFileSystemPath>) = when (paths.size)
{
    0 -> null
    1 -> paths[0]
    else -> null
}

/**
 * The descriptor flags allow files and jars and do not allow folders or multiple selection.
 */
private fun browseForOpenFile(logger: Logger, project: Lazy<Project?>, params: FileDialogParams) =
    getPathDialogResult(
        showFileDialog(
            params, project.value,
            FileChooserDescriptor(true, false, true, true, false, false), logger))

private fun browseForOpenFolder(logger: Logger, project: Lazy<Project?>, params: FileDialogParams) =
    getPathDialogResult(
        showFileDialog(
            params, project.value,
            FileChooserDescriptor(false, true, false, false, false, false), logger))

private fun browseForOpenFolderOrFile(logger: Logger, project: Lazy<Project?>, params: FileDialogParams) =
    getPathDialogResult(
        showFileDialog(
            params, project.value,
            FileChooserDescriptor(true, true, false, true, false, false), logger))

/**
 * The final descriptor flag allows multiple selection, so the full list is returned without
 * reducing it to one path.
 */
private fun browseForOpenMultipleFiles(logger: Logger, project: Lazy<Project?>, params: FileDialogParams) : List<RdFileSystemPath> =
    showFileDialog(
        params, project.value,
        FileChooserDescriptor(true, false, true, true, false, true), logger)

private fun browseForSaveFile(project: Lazy<Project?>, params: FileDialogParams): RdFileSystemPath?
{
    // The save dialog is given only the first extension of each requested file type.
    val descriptor = FileSaverDescriptor(params.windowTitle, "", *params.fileTypes.map { it.extensions.first() }.toTypedArray())
    val saveDialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project.value)
    val initialDir = findInitialDir(project.value, params.initialDir)
    // A missing file name gives the proposed name "Untitled".
    val fileName = params.fileName ?: "Untitled"
    val path = saveDialog.save(initialDir, fileName)
    return getPathForSaveDialog(path)
}

private fun editText(model: DialogModel, request: EditTextRequest) : String?
{
    val dialog = EditTextDialogDialog(request, model.validateCurrentText)
    dialog.show()
    // The edited text is returned only when the dialog closes with OK. Any other exit returns
    // null.
    return if (dialog.exitCode == DialogWrapper.OK_EXIT_CODE) dialog.currentValue else null
}
