/*
 * RouteStepBase whose enqueue appends a new StepTask tied to this step to the inherited tasks.
 */
package app.nodes;

import app.treeview.NodePainterRegistry;

class RouteStep extends RouteStepBase {
   RouteStep(Canvas canvas, NodePainterRegistry registry, int index) {
      super(canvas, registry, index);
   }

   void enqueue() {
      this.tasks.add(new StepTask(this));
   }
}
