// Stand-in for the host's protocol models of data constants: values of the front end's data context sent with an action.
package com.jetbrains.rd.ide.model

abstract class RdDataConstant

/** The text the paste at hand would insert, null when there is none. */
data class ClipboardTextConstant(val text: String?) : RdDataConstant()

/** Where each action of a composite action the backend runs was to run. */
data class AsyncActionDelegatingConstant(val policies: List<ActionCallPolicyBase>) : RdDataConstant()

/** Whether each action of a composite action was enabled on the front end. */
data class AsyncActionEnabledConstant(val enabled: List<Boolean>) : RdDataConstant()

/** The component a composite action was invoked in. */
data class AsyncActionComponentConstant(val componentId: com.jetbrains.ide.model.uiautomation.ComponentId) : RdDataConstant()
