package app.calbetia;

/**
 * An analysis pass.
 */
interface Pass {
}
