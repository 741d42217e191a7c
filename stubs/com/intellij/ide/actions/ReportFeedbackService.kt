// Stand-in for the host platform's ReportFeedbackService: the scope feedback and support requests run in.
package com.intellij.ide.actions

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class ReportFeedbackService(val coroutineScope: CoroutineScope)
