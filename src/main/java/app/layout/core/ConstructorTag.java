package app.layout.core;

/**
 * Marker type that selects the package-private constructor of SlotInfo.
 */

class ConstructorTag {

}
