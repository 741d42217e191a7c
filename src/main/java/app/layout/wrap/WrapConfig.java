package app.layout.wrap;

/**
 * The configuration a wrap layouter lays out its selection with.
 */
public interface WrapConfig extends LayoutConfiguration {
}
