/*
 * Shows a modal login dialog with two clickable notes: one logs in through the refresh-token
 * provider, the other through the anonymous provider. Clicking either disables the whole panel and
 * requests credentials on an IO context. On success the provider and its state are stored and the
 * dialog closes with OK, so selectedItem returns the pair. On cancellation or any failure the
 * dialog is cancelled and selectedItem stays null. The OK button is removed, so the links are the
 * only way to finish with OK.
 */
package com.jetbrains.rider.ea.authorization

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.rd.util.launchOnUiAnyModality
import com.intellij.openapi.rd.util.withIOBackgroundContext
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.noteComponent
import com.jetbrains.rider.ea.DotNetReporterBundle
import com.jetbrains.rider.ea.authorization.password.AnonymousCredentialsProvider
import com.jetbrains.rider.ea.authorization.token.RefreshTokenCredentialsProvider
import java.awt.Component
import java.awt.Container
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.concurrent.CancellationException
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class CredentialsDialog(project: Project?, parent: Component) : DialogWrapper(project, parent, true, IdeModalityType.IDE) {
    /**
     * Set only after requestCredentials succeeds, right before doOKAction; null means no login
     * finished.
     */
    private var selectedPair: Pair<ICredentialsProvider<*>, CredentialsState>? = null

    companion object {
        private val logger: Logger = Logger.getInstance(CredentialsDialog::class.java)
    }
    private lateinit var panel: JPanel

    /**
     * buildLayout must run before init(), because DialogWrapper.init calls createCenterPanel,
     * which reads the lateinit panel.
     */
    init {
        buildLayout()
        title = DotNetReporterBundle.message("rider.ea.auth.title")
        isResizable = false
        init()
    }

    private fun buildLayout() {
        val providers = ICredentialsProvider.EP.getExtensionList(null).stream().toList()
        // first() throws if no extension of that type is registered, so both providers must exist
        // for the dialog to open.
        val anonymousCredentialsProvider = providers.filterIsInstance<AnonymousCredentialsProvider>().first()
        val refreshTokenCredentialsProvider = providers.filterIsInstance<RefreshTokenCredentialsProvider>().first()

        val panel = JPanel().apply {
            layout = GridBagLayout()
        }

        // The message holds four lines: login link, description, separator and anonymous login link
        val lines = DotNetReporterBundle.message("rider.ea.auth.message").split('\n')
        assert(lines.size == 4)
        // Destructuring needs at least four entries; with fewer it throws even when assertions are
        // disabled.
        val (login, description, or, loginIncognito) = lines

        addToVerticalLayout(noteComponent(login) { this.login(refreshTokenCredentialsProvider) }, panel)
        addToVerticalLayout(noteComponent(description), panel)
        addToVerticalLayout(JLabel(or), panel)
        addToVerticalLayout(noteComponent(loginIncognito) { this.login(anonymousCredentialsProvider) }, panel)

        this.panel = panel
    }

    private fun addToVerticalLayout(component: JComponent, parent: JPanel, insets: Insets = Insets(0, 0, 0, 0)) {
        parent.add(component, GridBagConstraints().apply {
            gridx = 0
            // RELATIVE puts each added component in the next row of column 0, so call order sets
            // the top-to-bottom order.
            gridy = GridBagConstraints.RELATIVE
            anchor = GridBagConstraints.WEST
            this.insets = insets
        })
    }

    private fun login(credentialsProvider: ICredentialsProvider<*>) {
        // Disabling every component first keeps a second click from starting another request while
        // one is running.
        disable(panel)
        // The coroutine runs on a lifetime nested in the dialog's disposable, so disposing the
        // dialog ends it.
        launchOnUiAnyModality(disposable.defineNestedLifetime()) {
            val credentialsState = try {
                withIOBackgroundContext {
                    credentialsProvider.requestCredentials()
                }
            } catch (ce: CancellationException) {
                doCancelAction()
                return@launchOnUiAnyModality
            } catch (ex: Throwable) {
                logger.warn(ex)
                doCancelAction()
                return@launchOnUiAnyModality
            }
            selectedPair = credentialsProvider to credentialsState
            doOKAction()
        }
    }

    /**
     * Recurses through containers so nested components are disabled too.
     */
    fun disable(component: Component) {
        component.apply { isEnabled = false }
        if (component is Container) {
            component.components.forEach { disable(it) }
        }
    }

    /**
     * Keeps Cancel but drops OK, since OK is reached only through doOKAction after a successful
     * login.
     */
    override fun createActions() = super.createActions().filter { it != okAction }.toTypedArray()

    override fun createCenterPanel() = panel

    override fun getPreferredFocusedComponent() = panel

    fun selectedItem() = selectedPair
}
