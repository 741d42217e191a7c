// Stand-in for the host's protocol view models: a view model the backend describes, shown by the view registry's binders.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.ui.bindable.ViewModel

interface ProtoViewModel : ViewModel
