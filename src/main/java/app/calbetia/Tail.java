package app.calbetia;

/**
 * A fact at the end part of a chain; the chain after a tail holds tails only.
 */
class Tail extends Fact {
  final boolean shared;

  Tail(Object value, boolean shared) {
    super(value);
    this.shared = shared;
  }

  Tail next() {
    return (Tail) super.next();
  }
}
