package com.jetbrains.rider.breadcrumbs

import com.jetbrains.rider.ideaInterop.fileTypes.csharp.CSharpLanguage

/** C#'s breadcrumbs come from the backend. */
class CSharpBreadcrumbsInfoProvider : BackendBreadcrumbsInfoProvider(CSharpLanguage)
