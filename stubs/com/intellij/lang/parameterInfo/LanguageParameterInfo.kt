// Stand-in for the host platform's LanguageParameterInfo: the parameter-info handlers registered per language.
package com.intellij.lang.parameterInfo

import com.intellij.lang.LanguageExtension

object LanguageParameterInfo : LanguageExtension<ParameterInfoHandler<*, *>>("com.intellij.codeInsight.parameterInfo")
