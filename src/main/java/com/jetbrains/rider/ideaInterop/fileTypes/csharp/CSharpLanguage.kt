package com.jetbrains.rider.ideaInterop.fileTypes.csharp

import com.intellij.lang.Language

/** The C# language of the front end, whose files the backend analyses. */
object CSharpLanguage : Language("C#")
