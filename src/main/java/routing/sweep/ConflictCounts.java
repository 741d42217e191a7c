package routing.sweep;

/**
 * The conflict figures of one edge: overlap with itself, costs of moving it up, down, left or
 * right, spare capacity and adjustment room; whether it is locked, and whether it is blocked.
 */
class ConflictCounts {
  double overlap;
  double upCost;
  double downCost;
  double leftCost;
  double rightCost;
  double capacity;
  double adjust;
  boolean locked;
  boolean blocked;

  double getOverlap() {
    return overlap;
  }

  double getUpCost() {
    return upCost;
  }

  double getDownCost() {
    return downCost;
  }

  double getLeftCost() {
    return leftCost;
  }

  double getRightCost() {
    return rightCost;
  }

  double getCapacity() {
    return capacity;
  }

  double getAdjust() {
    return adjust;
  }

  boolean isLocked() {
    return locked;
  }

  void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }
}
