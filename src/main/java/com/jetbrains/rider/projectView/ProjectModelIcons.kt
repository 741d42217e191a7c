/*
 * Picks the icon that the project view shows for a project-model entity. calculateIcon first asks
 * registered providers, then branches on the entity's descriptor type, and returns null for any
 * descriptor type it does not match. Project folders go through folderIcon. Files and ordinary
 * on-disk folders go through calculateFileSystemIcon, which uses PSI icons once the workspace
 * model reports its modules as loaded and uses fileTypeIcon before that or as a fallback. Linked
 * files and folders get a shortcut overlay layered over whatever base icon was chosen.
 */
package com.jetbrains.rider.projectView

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.psi.PsiManager
import com.intellij.ui.LayeredIcon
import com.intellij.util.application
import com.jetbrains.rider.model.RdAnalyzerReferenceDescriptor
import com.jetbrains.rider.model.RdArtifactReferenceDescriptor
import com.jetbrains.rider.model.RdAssemblyReferenceDescriptor
import com.jetbrains.rider.model.RdCustomLocation
import com.jetbrains.rider.model.RdDependencyDescriptor
import com.jetbrains.rider.model.RdDependencyFolderDescriptor
import com.jetbrains.rider.model.RdDependencyFolderDescriptorType
import com.jetbrains.rider.model.RdDependencyType
import com.jetbrains.rider.model.RdImportDescriptor
import com.jetbrains.rider.model.RdImportFolderDescriptor
import com.jetbrains.rider.model.RdProjectDescriptor
import com.jetbrains.rider.model.RdProjectFileDescriptor
import com.jetbrains.rider.model.RdProjectFolderDescriptor
import com.jetbrains.rider.model.RdProjectReferenceDescriptor
import com.jetbrains.rider.model.RdProjectReferenceType
import com.jetbrains.rider.model.RdProjectType
import com.jetbrains.rider.model.RdRoslynAnalyzerDiagnosticDescriptor
import com.jetbrains.rider.model.RdSolutionDescriptor
import com.jetbrains.rider.model.RdSolutionFolderDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFileDescriptor
import com.jetbrains.rider.model.RdSourceGeneratorFolderDescriptor
import com.jetbrains.rider.model.RdSqlCmdVariableDescriptor
import com.jetbrains.rider.model.RdTargetFrameworkFolderDescriptor
import com.jetbrains.rider.model.RdUnloadProjectDescriptor
import com.jetbrains.rider.model.RdUnresolvedReferenceDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptor
import com.jetbrains.rider.model.RdWebReferenceDescriptorType
import com.jetbrains.rider.projectView.nodes.getUserData
import com.jetbrains.rider.projectView.nodes.isWwwRootFolder
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import com.jetbrains.rider.projectView.workspace.isXcAssetsFolder
import icons.ReSharperIcons
import icons.RiderIcons
import javax.swing.Icon

/**
 * Return an [Icon] for this [ProjectModelEntity]. Registered [ProjectModelIconProvider] extensions are asked first;
 * otherwise the icon is chosen from the entity's descriptor type and, where needed, its underlying file.
 */
fun ProjectModelEntity.calculateIcon(project: Project): Icon? {
    // Providers are asked in the order the extension point returns them. The first non-null icon
    // is returned at once, so any provider can override every built-in mapping below.
    for (provider in ProjectModelIconProvider.EP_NAME.extensions) {
        provider.getIcon(project, this)?.let { return it }
    }

    // If this is a FSI, we need a VirtualFile
    val virtualFile = url?.virtualFile

    // Copying the descriptor property into a local val gives a stable value, which lets each
    // branch smart-cast it to the matched descriptor type.
    when (val descriptor = descriptor) {
        is RdSolutionDescriptor -> {
            return if (descriptor.filterFilePath != null) RiderIcons.FileTypes.SolutionFiltered
            else RiderIcons.FileTypes.Solution
        }
        is RdProjectDescriptor -> {
            // Branches are tried top to bottom and the first match wins. For example, a
            // directory-based project marked Android gets the generic project icon, because
            // directoryBased is checked first.
            return when {
                descriptor.directoryBased -> ReSharperIcons.ProjectModel.Project
                descriptor.specificType == RdProjectType.Android -> RiderIcons.RunConfigurations.XamarinAndroid
                descriptor.specificType == RdProjectType.Macios -> RiderIcons.RunConfigurations.XamarinApple
                descriptor.specificType == RdProjectType.MAUI -> ReSharperIcons.ProjectModel.MauiProject
                descriptor.specificType == RdProjectType.AspireHost -> RiderIcons.Templates.TemplateAspire

                // Project kinds recognised by the project file extension
                (descriptor.location as? RdCustomLocation)?.customLocation?.endsWith("wixproj", true) == true -> ReSharperIcons.ProjectModel.WIXProject
                // The legacy icons apply only when isDotNetCore is false. The extension tests
                // ignore case, so "App.CSPROJ" matches. A .NET Core csproj skips these branches
                // and falls through to the file-type branch.
                !descriptor.isDotNetCore && descriptor.specificType == RdProjectType.XamlProject -> RiderIcons.Templates.TemplateWPFApp
                !descriptor.isDotNetCore && (descriptor.location as? RdCustomLocation)?.customLocation?.endsWith("csproj", true) == true -> ReSharperIcons.ProjectModel.CsharpLegacyProject
                !descriptor.isDotNetCore && (descriptor.location as? RdCustomLocation)?.customLocation?.endsWith("vbproj", true) == true -> ReSharperIcons.ProjectModel.VbasicLegacyProject
                !descriptor.isDotNetCore && (descriptor.location as? RdCustomLocation)?.customLocation?.endsWith("fsproj", true) == true -> ReSharperIcons.ProjectModel.FsharpLegacyProject

                // This branch needs an existing, valid project file. With no URL, no resolvable
                // file, or an invalid file, the project is shown with the unloaded-project icon.
                virtualFile?.isValid == true -> {
                    val virtualFileType = virtualFile.fileType
                    // A plain text file type falls back to the generic project icon
                    if (virtualFileType is PlainTextFileType) ReSharperIcons.ProjectModel.Project else virtualFileType.icon
                }

                else -> ReSharperIcons.ProjectModel.UnloadedProject
            }
        }
        is RdUnloadProjectDescriptor -> return ReSharperIcons.ProjectModel.UnloadedProject
        is RdProjectFolderDescriptor -> {

            // The shortcut overlay is added after folderIcon has chosen a base icon. A linked
            // special folder, such as a MAUI platform folder, therefore keeps its own icon under
            // the overlay.
            val icon = folderIcon(descriptor, virtualFile, project)
            return if (descriptor.isLinked) LayeredIcon.create(icon, ReSharperIcons.ProjectModel.ShortcutOverlay) else icon
        }
        is RdProjectFileDescriptor -> {
            // A file missing from disk still gets an icon, MissingFile. Only the linked flag then
            // adds the overlay.
            val fileIcon: Icon = if (virtualFile?.isValid == true) virtualFile.calculateFileSystemIcon(project) else ReSharperIcons.ProjectModel.MissingFile
            return when {
                descriptor.isLinked -> LayeredIcon.create(fileIcon, ReSharperIcons.ProjectModel.ShortcutOverlay)
                else -> fileIcon
            }
        }
        is RdSolutionFolderDescriptor -> {
            // The marker is read from the descriptor's user data. Any other value, or none, gives
            // the ordinary solution-folder icon.
            return when {
                // json project will return RiderIcons.FileTypes.Solution
                descriptor.getUserData("RdJsonProjectMark") == "RdJsonSolutionFolder" -> RiderIcons.FileTypes.Solution
                else -> ReSharperIcons.ProjectModel.SolutionFolder
            }
        }
        is RdAssemblyReferenceDescriptor -> {
            // The AssemblyReference icon marks an assembly that carries a link warning. Assemblies
            // without one show the plain Assembly icon.
            val assemblyIcon = if (descriptor.linkWarning != null) {
                ReSharperIcons.ProjectModel.AssemblyReference
            } else {
                ReSharperIcons.ProjectModel.Assembly
            }
            return assemblyIcon
        }

        is RdProjectReferenceDescriptor -> {
            // This when is used as a value and has no else, so it must cover every reference type.
            // A new type value fails to compile until it is mapped here.
            return when (descriptor.type) {
                RdProjectReferenceType.Regular -> ReSharperIcons.ProjectModel.DependentProject
                RdProjectReferenceType.Shared -> ReSharperIcons.ProjectModel.SharedProject
                RdProjectReferenceType.Inactive -> ReSharperIcons.ProjectModel.DependentProjectInactive
            }
        }

        is RdAnalyzerReferenceDescriptor -> {
            return LayeredIcon.create(ReSharperIcons.ProjectModel.Assembly, RiderIcons.Roslyn.RoslynOverlay)
        }

        is RdArtifactReferenceDescriptor -> {
            return ReSharperIcons.ProjectModel.DatabaseReference
        }

        is RdWebReferenceDescriptor -> {
            // All three web-reference kinds currently share one icon. The branches are still
            // listed separately to keep the when exhaustive without an else.
            return when (descriptor.type) {
                RdWebReferenceDescriptorType.Reference -> ReSharperIcons.Options.ConnectionSettings
                RdWebReferenceDescriptorType.Metadata -> ReSharperIcons.Options.ConnectionSettings
                RdWebReferenceDescriptorType.MetadataStorage -> ReSharperIcons.Options.ConnectionSettings
            }
        }

        is RdUnresolvedReferenceDescriptor -> {
            return ReSharperIcons.Common.Warning
        }

        is RdTargetFrameworkFolderDescriptor -> {
            return ReSharperIcons.ProjectModel.TargetFramework
        }

        is RdDependencyFolderDescriptor -> {
            // This when is also exhaustive with no else, so each new folder type must get an icon
            // here.
            return when (descriptor.type) {
                RdDependencyFolderDescriptorType.Dependencies -> ReSharperIcons.Common.CompositeElement
                RdDependencyFolderDescriptorType.FrameworkReferences -> ReSharperIcons.ProjectModel.FrameworkFolder
                RdDependencyFolderDescriptorType.Assemblies -> ReSharperIcons.ProjectModel.Assemblies
                RdDependencyFolderDescriptorType.ImplicitAssemblies -> ReSharperIcons.ProjectModel.Assemblies
                RdDependencyFolderDescriptorType.Projects -> ReSharperIcons.ProjectModel.Projects
                RdDependencyFolderDescriptorType.Databases -> ReSharperIcons.ProjectModel.DatabaseProjectFolder
                RdDependencyFolderDescriptorType.SqlCmdVariables -> ReSharperIcons.ProjectModel.SQLVariablesFolder
                // There is no dedicated analyzer-folder icon, so the Roslyn overlay is layered on
                // the plain folder icon. The analyzer reference above does the same over the
                // assembly icon.
                RdDependencyFolderDescriptorType.Analyzers -> LayeredIcon.create(
                    ReSharperIcons.ProjectModel.Folder,
                    RiderIcons.Roslyn.RoslynOverlay
                )

                RdDependencyFolderDescriptorType.Packages -> ReSharperIcons.AssemblyExplorer.NugetFolderClosed
                RdDependencyFolderDescriptorType.SDK -> ReSharperIcons.ProjectModel.SDKs
                RdDependencyFolderDescriptorType.WebReference -> ReSharperIcons.Options.ConnectionSettings
                RdDependencyFolderDescriptorType.SourceGenerator -> ReSharperIcons.ProjectModel.SourceGenerator
            }
        }

        is RdDependencyDescriptor -> {
            // Unresolved SDKs and unresolved packages both map to the shared warning icon, as
            // unresolved references do.
            return when (descriptor.type) {
                RdDependencyType.Dependency -> ReSharperIcons.FileLayout.DependencyProperty
                RdDependencyType.Reference -> ReSharperIcons.ProjectModel.Assembly
                RdDependencyType.Project -> ReSharperIcons.ProjectModel.DependentProject
                RdDependencyType.SDK -> ReSharperIcons.Ide.Tools
                RdDependencyType.UnresolvedSDK -> ReSharperIcons.Common.Warning
                RdDependencyType.FrameworkReference -> ReSharperIcons.ProjectModel.FrameworkRef
                RdDependencyType.PrivateFrameworkReference -> ReSharperIcons.ProjectModel.FrameworkRefLock
                RdDependencyType.UnresolvedFrameworkReference -> ReSharperIcons.ProjectModel.FrameworkRefIssue
                RdDependencyType.Package -> ReSharperIcons.ProjectModel.NuGet
                RdDependencyType.UnresolvedPackage -> ReSharperIcons.Common.Warning
            }
        }

        is RdImportFolderDescriptor -> {
            return ReSharperIcons.Common.Behaivior
        }

        is RdImportDescriptor -> {
            // Imports take the file type's icon directly and skip the PSI lookup in
            // calculateFileSystemIcon. A missing or invalid file shows MissingFile.
            return if (virtualFile?.isValid == true) virtualFile.fileType.icon else ReSharperIcons.ProjectModel.MissingFile
        }

        is RdSourceGeneratorFolderDescriptor -> {
            return ReSharperIcons.FeaturesEnvironmentOptions.GeneratedCode
        }

        is RdSourceGeneratorFileDescriptor -> {
            // Generated files are matched only by the entity's name through the file type
            // registry. Their VirtualFile is not consulted.
            return FileTypeRegistry.getInstance().getFileTypeByFileName(name).icon
        }
        is RdRoslynAnalyzerDiagnosticDescriptor -> {
            return RiderIcons.Roslyn.Roslyn
        }
        is RdSqlCmdVariableDescriptor -> {
            return ReSharperIcons.ProjectModel.SQLVariable
        }
        else -> return null
    }
}

/**
 * Order matters here as well. Designer, wwwroot and asset-catalog checks come before the MAUI
 * platform checks, and all of these come before the on-disk lookup, so a special folder never gets
 * a generic file-system icon.
 */
private fun ProjectModelEntity.folderIcon(
    descriptor: RdProjectFolderDescriptor,
    virtualFile: VirtualFile?,
    project: Project
): Icon = when {
    descriptor.isAppDesigner -> RiderIcons.Nodes.FolderResources

    // Web project root folder
    descriptor.isWwwRootFolder() -> ReSharperIcons.ProjectModel.FolderWWWRootOpened

    // Asset catalog folder
    isXcAssetsFolder -> AllIcons.Modules.ResourcesRoot

    // Folders inside an asset catalog, recognised by extension; anything else falls through
    parentEntity?.isXcAssetsFolder == true && name.endsWith(".appiconset") -> ReSharperIcons.Xamarin.AssetsIcons
    // Asset-catalog children are recognised only when the parent entity is itself an asset-catalog
    // folder. A ".imageset" folder anywhere else falls through to the later checks.
    parentEntity?.isXcAssetsFolder == true && name.endsWith(".imageset") -> ReSharperIcons.Xamarin.AssetsImages
    parentEntity?.isXcAssetsFolder == true && name.endsWith(".colorset") -> ReSharperIcons.Xamarin.AssetsColors

    // MAUI platform folder detection
    descriptor.getUserData("MauiPlatformFolder") == "android" -> ReSharperIcons.ProjectModel.FolderAndroid
    // The user-data value must equal one of these lowercase strings exactly. A missing value or
    // any other string falls through to the regular-folder checks.
    descriptor.getUserData("MauiPlatformFolder") == "ios" -> ReSharperIcons.ProjectModel.FolderIos
    descriptor.getUserData("MauiPlatformFolder") == "tizen" -> ReSharperIcons.ProjectModel.FolderTizen
    descriptor.getUserData("MauiPlatformFolder") == "maccatalyst" -> ReSharperIcons.ProjectModel.FolderMacCatalyst
    descriptor.getUserData("MauiPlatformFolder") == "windows" -> ReSharperIcons.ProjectModel.FolderWindows

    // Regular folder
    virtualFile?.isValid == true -> virtualFile.calculateFileSystemIcon(project)
    // A folder that may legitimately be absent from disk shows as a normal folder rather than as
    // missing.
    descriptor.allowsNonExistence -> ReSharperIcons.ProjectModel.Folder
    else -> ReSharperIcons.ProjectModel.MissingFolder
}



/**
 * Always returns a non-null icon, so callers can use the result without a null check. It is used
 * for project files, regular project folders and the project-file icon path above.
 */
fun VirtualFile.calculateFileSystemIcon(project: Project): Icon {
    // The PSI icon is looked up in a read action; until the workspace model is loaded, only the file type icon is
    // used. Any failure other than cancellation falls back to a generic folder or file icon.
    try {
        // PSI requires workspace model to be loaded
        val workspaceModelTopics = WorkspaceModelTopics.getInstance(project)
        // Returning early here skips both the read action and PSI, and uses only the directory or
        // file-type icon.
        if (!workspaceModelTopics.modulesAreLoaded) {
            return fileTypeIcon()
        }
        // PSI lookups happen inside a read action. A directory is resolved as a PSI directory and
        // any other file as a PSI file.
        return application.runReadAction(Computable<Icon> {
            val file =
                if (isDirectory) PsiManager.getInstance(project).findDirectory(this@calculateFileSystemIcon)
                else PsiManager.getInstance(project).findFile(this@calculateFileSystemIcon)
            // getIcon is called with zero flags. When PSI has no element for the file, or returns
            // no icon, the file-type icon is used instead.
            file?.getIcon(0) ?: fileTypeIcon()
        })
    } catch (e: ProcessCanceledException) {
        // Cancellation is rethrown so that it propagates. Without this catch, the Throwable
        // handler below would log it and return a fallback icon instead.
        throw e
    } catch (e: Throwable) {
        // The warning is logged under the ProjectModelViewUpdater logger category. A generic
        // folder or any-type icon is then returned so the node still renders.
        Logger.getInstance(ProjectModelViewUpdater::class.java).warn(e)
        return if (isDirectory) ReSharperIcons.ProjectModel.Folder else AllIcons.FileTypes.Any_type
    }
}

/**
 * Directories always get the plain folder icon. A file whose file type has no icon gets the
 * Unknown icon, so the function never returns null.
 */
private fun VirtualFile.fileTypeIcon() = (if (isDirectory) ReSharperIcons.ProjectModel.Folder else fileType.icon) ?: AllIcons.FileTypes.Unknown
