// Stand-in for the host platform's result of validating a statistics event value.
package com.intellij.internal.statistic.eventLog.validator

enum class ValidationResultType { ACCEPTED, REJECTED, THIRD_PARTY, UNDEFINED_RULE }
