package app.layout.force;

/**
 * An accumulator used for one source at a time and reset in between.
 */
class Scratch extends Accumulator {
}
