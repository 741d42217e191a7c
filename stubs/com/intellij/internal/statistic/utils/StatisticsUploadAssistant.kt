// Stand-in for the host platform's statistics consent: this host sends no usage statistics.
package com.intellij.internal.statistic.utils

object StatisticsUploadAssistant {
  @JvmStatic
  fun isSendAllowed(): Boolean = false
}
