// Stand-in for the host platform's ParameterInfoHandler: what shows a call's parameter info for a language.
package com.intellij.lang.parameterInfo

interface ParameterInfoHandler<ParameterOwner : Any, ParameterType : Any>
