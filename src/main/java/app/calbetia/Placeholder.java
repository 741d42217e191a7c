/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.calbetia;

class Placeholder {
}
