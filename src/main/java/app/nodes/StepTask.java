package app.nodes;

/**
 * A task queued for a routing step.
 */
final class StepTask {
  final RouteStep step;

  StepTask(RouteStep step) {
    this.step = step;
  }
}
