// Stand-in for the host client's FrontendParameterInfoHandler: the parameter-info handler fed by the backend.
package com.jetbrains.rdclient.parameterInfo

import com.intellij.lang.parameterInfo.ParameterInfoHandler

open class FrontendParameterInfoHandler : ParameterInfoHandler<Any, Any>
