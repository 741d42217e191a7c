package com.jetbrains.rider.refactorings.Pages

import javax.swing.JComponent

/** A page of a refactoring wizard as the front end shows it. */
interface IRefactoringPage {
  /** The control to focus when the page is shown. */
  fun getFocusableComponent(): JComponent

  fun isVerticallyStretchable(): Boolean

  fun isHorizontallyStretchable(): Boolean
}
