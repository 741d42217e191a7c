// Stand-in for the RPC UI layer's bindable views: view models of controls the backend describes, and the registry
// that builds a Swing view for a view model, from the factories registered for its kind.
package com.jetbrains.rd.ui.bindable

import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** What a view shows. */
interface ViewModel

/** The view model of a control the backend describes. */
class BeControlViewModel(val control: BeControl) : ViewModel

fun BeControl.wrap(): ViewModel = BeControlViewModel(this)

/** Makes the view of a kind of view model; the view lives for the given lifetime. */
fun interface ViewFactory<in T : ViewModel> {
  fun createView(model: T, lifetime: Lifetime): JComponent
}

class ViewRegistry {
  private val factories = LinkedHashMap<Class<*>, ViewFactory<*>>()
  private val controlFactories = LinkedHashMap<Class<*>, ViewFactory<BeControlViewModel>>()

  init {
    registerControl(BeRichText::class.java) { model, lifetime ->
      val text = model.control as BeRichText
      SimpleColoredComponent().also { view -> text.text.advise(lifetime) { view.clear(); view.append(it) } }
    }
    registerControl(BeTextBox::class.java) { model, lifetime ->
      val box = model.control as BeTextBox
      val field = javax.swing.JTextField(box.text.valueOrNull.orEmpty()).also { view ->
        box.text.advise(lifetime) { if (view.text != it) view.text = it }
        view.document.addDocumentListener(object : javax.swing.event.DocumentListener {
          override fun insertUpdate(e: javax.swing.event.DocumentEvent) = box.text.set(view.text)
          override fun removeUpdate(e: javax.swing.event.DocumentEvent) = box.text.set(view.text)
          override fun changedUpdate(e: javax.swing.event.DocumentEvent) = box.text.set(view.text)
        })
      }
      // the backend's judgement of the text shows under the field once it is not passed
      val message = javax.swing.JLabel()
      // enabled or not as a whole, the field with it
      object : javax.swing.JPanel(java.awt.BorderLayout()) {
        override fun setEnabled(enabled: Boolean) {
          super.setEnabled(enabled)
          field.isEnabled = enabled
        }
      }.apply {
        add(field, java.awt.BorderLayout.CENTER)
        box.validationResult.advise(lifetime) {
          val passed = it.state == com.jetbrains.ide.model.uiautomation.ValidationStates.validationPassed
          if (!passed && message.parent == null) add(message, java.awt.BorderLayout.SOUTH)
          message.text = if (passed) "" else it.resultMessage
        }
      }
    }
  }

  fun <T : ViewModel> register(modelClass: Class<T>, factory: ViewFactory<T>) {
    factories[modelClass] = factory
  }

  /** Views for controls of [controlClass] (and its subclasses). */
  fun registerControl(controlClass: Class<out BeControl>, factory: ViewFactory<BeControlViewModel>) {
    controlFactories[controlClass] = factory
  }

  /** The view of the control the backend describes, for [lifetime]. */
  fun getView(control: BeControl, lifetime: Lifetime): JComponent = getView(control.wrap(), lifetime)

  /** The view of [model], for [lifetime]; throws when no factory is registered for its kind. */
  @Suppress("UNCHECKED_CAST")
  fun getView(model: ViewModel, lifetime: Lifetime): JComponent {
    if (model is BeControl) return getView(model.wrap(), lifetime)
    viewOfBinder(if (model is BeControlViewModel) model.control else model, lifetime)?.let { return it }
    if (model is RichText) return SimpleColoredComponent().also { view -> model.fragments.forEach { (text, attributes) -> view.append(text, attributes) } }
    if (model is BeControlViewModel) {
      val factory = controlFactories.entries.lastOrNull { it.key.isInstance(model.control) }?.value
        ?: throw IllegalArgumentException("No view for control ${model.control.javaClass.name}")
      return factory.createView(model, lifetime)
    }
    val factory = factories.entries.lastOrNull { it.key.isInstance(model) }?.value as ViewFactory<ViewModel>?
      ?: throw IllegalArgumentException("No view for view model ${model.javaClass.name}")
    return factory.createView(model, lifetime)
  }

  init {
    registerControl(com.jetbrains.ide.model.uiautomation.BeLabel::class.java) { model, lifetime ->
      val label = model.control as com.jetbrains.ide.model.uiautomation.BeLabel
      javax.swing.JLabel().also { view ->
        if (label.isBold) view.font = view.font.deriveFont(java.awt.Font.BOLD)
        label.text.advise(lifetime) { view.text = it }
      }
    }
    registerControl(com.jetbrains.ide.model.uiautomation.BeVerticalGrid::class.java) { model, lifetime ->
      javax.swing.JPanel().also { view ->
        view.layout = javax.swing.BoxLayout(view, javax.swing.BoxLayout.Y_AXIS)
        (model.control as com.jetbrains.ide.model.uiautomation.BeVerticalGrid).items.forEach { view.add(getView(it.wrap(), lifetime)) }
      }
    }
  }

  /** The view the first registered binder of [model]'s kind makes, null when none is registered. */
  @Suppress("UNCHECKED_CAST")
  private fun viewOfBinder(model: Any, lifetime: Lifetime): JComponent? {
    val binder = ViewBinder.EP_NAME.extensionList.lastOrNull { ViewBinder.modelClassOf(it)?.isInstance(model) == true } as ViewBinder<Any>?
    return binder?.bind(model, lifetime)
  }

  companion object {
    private val registry by lazy { ViewRegistry() }

    @JvmStatic
    fun getInstance(): ViewRegistry = registry
  }
}

/** The view of the control the backend describes, for [lifetime]. */
fun getView(control: BeControl, lifetime: Lifetime): JComponent = ViewRegistry.getInstance().getView(control.wrap(), lifetime)

/** Binds a view model of kind [T] to the Swing view that shows it; registered as com.intellij.rdclient.viewBinder. */
interface ViewBinder<T> {
  fun bind(viewModel: T, lifetime: Lifetime): JComponent

  companion object {
    val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName<ViewBinder<*>>("com.intellij.rdclient.viewBinder")

    /** The kind of view model [binder] binds: the type argument it gives ViewBinder. */
    fun modelClassOf(binder: ViewBinder<*>): Class<*>? {
      var type: Class<*>? = binder.javaClass
      while (type != null) {
        type.genericInterfaces.filterIsInstance<java.lang.reflect.ParameterizedType>().firstOrNull { it.rawType == ViewBinder::class.java }
          ?.let { return it.actualTypeArguments[0] as? Class<*> }
        type = type.superclass
      }
      return null
    }
  }
}

/** The view model of a backend-described control; the plain-function form. */
@JvmName("wrapOf")
fun wrap(control: BeControl): ViewModel = control.wrap()
