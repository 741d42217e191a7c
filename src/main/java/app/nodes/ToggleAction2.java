/*
 * A named Swing action that, when fired, has the owner resolve a context from the event and then
 * dispatches code 1 with that context.
 */
package app.nodes;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction2 extends AbstractAction {
    private final ActionDispatcher owner;

    ToggleAction2(final ActionDispatcher owner, final String name) {
        super(name);
        this.owner = owner;
    }

    public void actionPerformed(final ActionEvent actionEvent) {
        this.owner.dispatch((byte) 1, this.owner.resolveContext(actionEvent));
    }
}
