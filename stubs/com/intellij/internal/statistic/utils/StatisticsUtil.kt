// Stand-in for the host platform's statistics helpers: a count reported as the name of its step.
package com.intellij.internal.statistic.utils

object StatisticsUtil {
  /**
   * The largest step not above [value] as text ("<step>+" past the last step), or "<first>" below the first; [steps]
   * go up.
   */
  @JvmStatic
  fun getCountingStepName(value: Int, steps: List<Int>): String {
    if (steps.isEmpty()) return value.toString()
    if (value < steps[0]) return "<${steps[0]}"
    val index = steps.indexOfLast { it <= value }
    return if (index == steps.size - 1) "${steps[index]}+" else steps[index].toString()
  }
}
