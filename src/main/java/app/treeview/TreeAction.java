/*
 * Input handler that, on an action event with id 500, runs the expand action for a folder node or
 * the group action for a group node. The action is looked up in the view's action map, with a
 * fresh NodeActions map as fallback. Subclasses decide through isActionEnabled whether a position
 * hits the target, and a miss finishes the handler at once.
 */
package app.treeview;

import app.nodes.ActionContext;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.GraphView;
import app.nodes.InputHandler;
import app.nodes.NodeActions;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;

/**
 * Base class for handlers that run the folder or group action of the node
 * they are attached to.
 */
public abstract class TreeAction extends InputHandler {
	private final GraphObject target;
	private final GraphView view;

	protected TreeAction(GraphObject target, GraphView view) {
		this.target = target;
		this.view = view;
	}

	public boolean isEnabled(ActionContext context) {
		return isActionEnabled(target, context.getX(), context.getY());
	}

	protected abstract boolean isActionEnabled(GraphObject target, double x,
			double y);

	public void actionPerformed(ActionContext context) {
		// A position outside the target finishes the handler. Enabled events with any other id are
		// ignored and the handler stays active.
		if (!isActionEnabled(target, context.getX(), context.getY())) {
			finish();
		} else if (context.getId() == 500) {
			app.graph.Node2 node = target.getNode();

			if (node == null) {
				return;
			}

			if (node.getGraph() != null) {
				NodePainterRegistry renderer = 
					NodePainterRegistry.forGraph(view.getCanvas());

				// Only nodes in graphs the registry manages are handled. Otherwise the handler
				// stays active.
				if (renderer != null && renderer.isManaged(node.getGraph())) {
					boolean handled = false;

					if (renderer.isFolderNode(node)) {
						handled = true;
						runAction(node, renderer);
					}

					if ((!handled || NodePainterRegistry.flag)
							&& renderer.isGroupNode(node)) {
						handled = true;
						runGroupAction(node, renderer);
					}

					// finish runs only if an expand or group action was started.
					if (handled) {
						finish();
					}
				}
			}
		}
	}

	protected void runAction(app.graph.Node2 node, NodePainterRegistry renderer) {
		performAction(node, NodeActions.EXPAND, view);
	}

	protected void runGroupAction(app.graph.Node2 node, NodePainterRegistry renderer) {
		performAction(node, NodeActions.GROUP, view);
	}

	private static void performAction(app.graph.Node2 node, 
			Object actionName, GraphView view) {

		Action action = findAction(actionName, view);

		if (action != null) {
			// select only the given node before running the action
			if (node != null) {
				Canvas canvas = view.getCanvas();
				canvas.unselectAll();
				canvas.setSelected(node, true);
			}

			action.actionPerformed(
					new ActionEvent(view, ActionEvent.ACTION_PERFORMED, ""));
		}
	}

	private static Action findAction(Object actionName, GraphView view) {
		ActionMap map = view.getComponent().getActionMap();

		if (map != null) {
			Action action = map.get(actionName);

			if (action != null) {
				return action;
			}
		}

		// Used when the component's map has no entry. If this lookup also yields null,
		// performAction does nothing.
		return new NodeActions(view).createActionMap().get(actionName);
	}
}
