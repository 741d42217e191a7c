package app.calbetia;

/**
 * A link of a chain of facts; each fact knows the one after it.
 */
class Fact {
  final Object value;
  private Fact next;

  Fact(Object value) {
    this.value = value;
  }

  Fact next() {
    return next;
  }

  /**
   * Makes f the fact after this one.
   */
  void append(Fact f) {
    next = f;
  }
}
