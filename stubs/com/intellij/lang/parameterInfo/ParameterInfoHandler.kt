// Stand-in for the host platform's ParameterInfoHandler: shows the parameters of a call (registered per language).
package com.intellij.lang.parameterInfo

interface ParameterInfoHandler<ParameterOwner : Any, ParameterType : Any>
