// Stand-in for the RPC client's FrontendParameterInfoHandler: a parameter-info handler whose content the backend serves.
package com.jetbrains.rdclient.parameterInfo

import com.intellij.lang.parameterInfo.ParameterInfoHandler

abstract class FrontendParameterInfoHandler<ParameterOwner : Any, ParameterType : Any> : ParameterInfoHandler<ParameterOwner, ParameterType>
