package com.jetbrains.cidr.execution

import com.jetbrains.cidr.xcode.Mapper

import org.jetbrains.annotations.NonNls

// Body of the background job: fetches the value through [JBDeviceFramework.getValue] with the given arguments.
suspend fun <T> getValueWithProgressJob(delegateObject: Mapper<T>, selector: @NonNls String, vararg args: Any) =
  JBDeviceFramework.getValue(delegateObject, selector) { args }
