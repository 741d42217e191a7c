package app.nodes;

import app.treeview.NodePainterRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * A numbered step of routing a canvas, with the tasks queued for it.
 */
class RouteStepBase {
  final Canvas canvas;
  final NodePainterRegistry registry;
  final int index;
  final List tasks = new ArrayList();

  RouteStepBase(Canvas canvas, NodePainterRegistry registry, int index) {
    this.canvas = canvas;
    this.registry = registry;
    this.index = index;
  }
}
