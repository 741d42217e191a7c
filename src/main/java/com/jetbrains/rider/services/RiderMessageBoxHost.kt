/*
 * Answers message-box requests from the protocol model by showing a matching IDE dialog and
 * turning the user's choice into a response value. handleEvents registers dispatchMessageBox as
 * the handler, which picks one of four show functions by box type; the icon kind is turned into a
 * platform icon by toIcon where a dialog takes one.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.util.ui.UIUtil
import com.jetbrains.rider.model.messageBox.MessageBoxModel
import com.jetbrains.rider.model.messageBox.RdMessageBoxIconType
import com.jetbrains.rider.model.messageBox.RdMessageBoxModel
import com.jetbrains.rider.model.messageBox.RdMessageBoxResponse
import com.jetbrains.rider.model.messageBox.RdMessageBoxType
import javax.swing.Icon

/**
 * The handler's return value is the response sent back for each request, so every show function
 * must return a response.
 */
fun MessageBoxModel.handleEvents() {
    this.messageBox.set { messageBoxModel -> dispatchMessageBox(messageBoxModel) }
}

/**
 * The when is exhaustive over the four box types, so a new type in the model fails compilation
 * here until it is handled.
 */
private fun dispatchMessageBox(messageBoxModel: RdMessageBoxModel) : RdMessageBoxResponse = when (messageBoxModel.type) {
    RdMessageBoxType.OK -> showOk(messageBoxModel)
    RdMessageBoxType.OKCANCEL -> showOkCancel(messageBoxModel)
    RdMessageBoxType.YESNO -> showYesNo(messageBoxModel)
    RdMessageBoxType.YESNOCANCEL -> showYesNoCancel(messageBoxModel)
}

/**
 * The builder takes the caption before the message, the reverse of the Messages calls below; a
 * true answer means YES and anything else, including a dismissed dialog, means NO.
 */
private fun showYesNo(messageBoxModel: RdMessageBoxModel): RdMessageBoxResponse =
        if (MessageDialogBuilder.yesNo(messageBoxModel.caption, messageBoxModel.message, toIcon(messageBoxModel.iconType)).guessWindowAndAsk()) RdMessageBoxResponse.YES
        else RdMessageBoxResponse.NO

/**
 * Messages takes the message first and the caption second; any return code other than the three
 * mapped ones throws instead of producing a response.
 */
private fun showYesNoCancel(messageBoxModel: RdMessageBoxModel): RdMessageBoxResponse =
        when (Messages.showYesNoCancelDialog(messageBoxModel.message, messageBoxModel.caption, toIcon(messageBoxModel.iconType))) {
            Messages.YES -> RdMessageBoxResponse.YES
            Messages.NO -> RdMessageBoxResponse.NO
            Messages.CANCEL -> RdMessageBoxResponse.CANCEL
            else -> throw UnsupportedOperationException("Unknown response type")
        }

private fun showOkCancel(messageBoxModel: RdMessageBoxModel): RdMessageBoxResponse =
        if (MessageDialogBuilder.okCancel(messageBoxModel.caption, messageBoxModel.message).guessWindowAndAsk()) RdMessageBoxResponse.OK
        else RdMessageBoxResponse.CANCEL

/**
 * The dialog's outcome is not read, so the response is OK however the user closed it.
 */
private fun showOk(messageBoxModel: RdMessageBoxModel): RdMessageBoxResponse {
    Messages.showMessageDialog(messageBoxModel.message, messageBoxModel.caption, toIcon(messageBoxModel.iconType))
    return RdMessageBoxResponse.OK
}

private fun toIcon(iconType: RdMessageBoxIconType): Icon = when (iconType) {
    RdMessageBoxIconType.Error-> UIUtil.getErrorIcon()
    RdMessageBoxIconType.Warning -> UIUtil.getWarningIcon()
    RdMessageBoxIconType.Info -> UIUtil.getInformationIcon()
}
