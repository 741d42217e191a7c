/*
 * Configures GraphML reading and writing for Graph2 graphs by overriding the base handler's hooks.
 * Each configure or register hook first calls the superclass version, then adds this package's
 * handlers, lookups, listeners and properties to the given input or output context. The
 * constructor fills two private lists and registers codecs with the superclass once per instance,
 * while the configure hooks build fresh handler objects each time they run. Some style and label
 * handlers are added only when the graph is a Canvas, and some of those also need a
 * NodePainterRegistry for it. Lookup keys are Class objects loaded by name and cached in static
 * fields that all instances share.
 */
package app.graphml.io;

import app.nodes.Canvas;
import app.nodes.LayoutDataCodec;
import app.nodes.StyleDataCodec;
import app.nodes.ViewDataCodec;
import a.b.extension.ExtensionDeserializer;
import a.b.extension.ExtensionSerializer;
import app.treeview.NodePainterRegistry;
import app.graph.Graph2;
import a.x.a.AbstractGraphMLHandler;
import a.x.a.input.Deserializer;
import a.x.a.input.InputContext;
import a.x.a.input.InputHandler;
import a.x.a.input.StyleHandler;
import a.x.a.u.OutputContext;
import a.x.a.u.OutputHandler;
import a.x.a.u.Serializer;
import a.x.a.u.x;

import java.util.LinkedList;
import java.util.List;

public class GraphMLHandler extends AbstractGraphMLHandler {
	/**
	 * Element serializers added through addWriter, newest first; package code reaches this same
	 * list through getWriters.
	 */
	private List writers;
	/**
	 * Attribute serializers added through addReader, newest first; package code reaches this same
	 * list through getReaders.
	 */
	private List readers;
	// cached classes used as lookup keys, loaded on first use
	static Class realizerType;
	static Class edgeRealizerType;
	/**
	 * Used by both configureOutputLookup and configureInputLookup, so whichever of them runs first
	 * loads the class.
	 */
	static Class labelModelType;
	static Class labelType;
	static Class styleType;
	static Class nodeStyleType;
	static Class edgeStyleType;
	static Class groupType;
	static Class elementParserType;
	static Class edgeGroupType;
	
	protected void configureOutputLookup(Graph2 graph2, OutputContext iocontext) {
		super.configureOutputLookup(graph2, iocontext);
		// Serialization info is registered only when createSerializationInfo returns non-null;
		// otherwise no lookup is registered here under that key.
		x sinfo = createSerializationInfo(graph2, iocontext);
		if (sinfo != null) {
			iocontext.registerLookup((realizerType == null ? realizerType = loadClass("a.x.a.u.x") : realizerType), sinfo);
		}
		// Both writers are built with a null argument and registered for every graph, whether or
		// not it is a Canvas.
		iocontext.registerLookup((edgeRealizerType == null ? edgeRealizerType = loadClass("app.graphml.io.EdgeRealizerWriter") : edgeRealizerType), new EdgeRealizerWriter(null));
		iocontext.registerLookup((labelModelType == null ? labelModelType = loadClass("app.graphml.io.LabelModelWriter") : labelModelType), new LabelModelWriter(null));
	}
	
	/**
	 * Returns null for any graph that is not a Canvas and for a Canvas with no registry; a
	 * subclass may override this to supply other info.
	 */
	protected x createSerializationInfo(Graph2 graph2, OutputContext iocontext) {
		if (graph2 instanceof Canvas) {
			NodePainterRegistry registry = NodePainterRegistry.forGraph(graph2);
			if (registry != null) {
				return new NodeRealizerData(registry, graph2);
			}
		}
		return null;
	}

	/**
	 * The lists must exist before registerPrimarySerializers runs, because it calls addWriter and
	 * addReader, which add to them.
	 */
	public GraphMLHandler() {
		this.writers = new LinkedList();
		this.readers = new LinkedList();
		this.registerPrimarySerializers();
		this.registerReaders();
		this.registerWriters();
	}

	/**
	 * Every graph gets the fallback handler; a Canvas also gets the four style and label handlers,
	 * which are added ahead of it.
	 */
	protected void configureInputHandlers(Graph2 graph2, InputContext ioctx) {
		super.configureInputHandlers(graph2, ioctx);
		if (graph2 instanceof Canvas) {
			ioctx.addInputHandler(this.createShapeWriter());
			ioctx.addInputHandler(this.createNodeStyleWriter());
			ioctx.addInputHandler(this.createEdgeStyleWriter());
			ioctx.addInputHandler(this.createLabelWriter());
		}
		ioctx.addInputHandler(this.createFallbackWriter());
	}
	
	/**
	 * These factory methods let a subclass replace one handler while keeping the registration
	 * order used in configureInputHandlers.
	 */
	protected InputHandler createLabelWriter() {
		return new LabelStyleWriter(this);
	}

	protected InputHandler createShapeWriter() {
		return new ShapeStyleWriter(this);
	}

	protected InputHandler createNodeStyleWriter() {
		return new NodeStyleWriter(this);
	}

	protected InputHandler createEdgeStyleWriter() {
		return new EdgeStyleWriter(this);
	}

	protected InputHandler createFallbackWriter() {
		return new FallbackWriter(this);
	}

	/**
	 * Follows the same pattern as configureInputHandlers: three Canvas-only handlers are added
	 * first, then the default reader for all graphs.
	 */
	protected void configureOutputHandlers(Graph2 graph2, OutputContext iocontext) {
		super.configureOutputHandlers(graph2, iocontext);
		if (graph2 instanceof Canvas) {
			iocontext.addOutputHandler(this.createLabelReader());
			iocontext.addOutputHandler(this.createEdgeReader());
			iocontext.addOutputHandler(this.createPropertyReader());
		}
		iocontext.addOutputHandler(this.createDefaultReader());
	}

	protected OutputHandler createDefaultReader() {
		return new DefaultReader(this);
	}

	protected OutputHandler createPropertyReader() {
		return new PropertyReader(this);
	}
	protected OutputHandler createEdgeReader() {
		return new EdgeReader(this);
	}
	protected OutputHandler createLabelReader() {
		return new LabelReader(this);
	}

	/**
	 * Adds a new instance of each of the eleven element handler types on every call, so two
	 * contexts never receive the same handler objects.
	 */
	protected void registerOutputDataHandlers(Graph2 graph2, OutputContext iocontext) {
		super.registerOutputDataHandlers(graph2, iocontext);
		iocontext.addOutputHandler(new GraphElementHandler());
		iocontext.addOutputHandler(new NodeElementHandler());
		iocontext.addOutputHandler(new EdgeElementHandler());
		iocontext.addOutputHandler(new PortElementHandler());
		iocontext.addOutputHandler(new HyperEdgeElementHandler());
		iocontext.addOutputHandler(new EndpointElementHandler());
		iocontext.addOutputHandler(new DataElementHandler());
		iocontext.addOutputHandler(new KeyElementHandler());
		iocontext.addOutputHandler(new DefaultElementHandler());
		iocontext.addOutputHandler(new LocatorElementHandler());
		iocontext.addOutputHandler(new DescriptionElementHandler());
	}

	/**
	 * Mirrors registerOutputDataHandlers on the input side, adding the same eleven handler types
	 * in the same order.
	 */
	protected void registerInputDataHandlers(Graph2 graph2, InputContext iocontext) {
		super.registerInputDataHandlers(graph2, iocontext);
		iocontext.addInputHandler(new GraphElementHandler());
		iocontext.addInputHandler(new NodeElementHandler());
		iocontext.addInputHandler(new EdgeElementHandler());
		iocontext.addInputHandler(new PortElementHandler());
		iocontext.addInputHandler(new HyperEdgeElementHandler());
		iocontext.addInputHandler(new EndpointElementHandler());
		iocontext.addInputHandler(new DataElementHandler());
		iocontext.addInputHandler(new KeyElementHandler());
		iocontext.addInputHandler(new DefaultElementHandler());
		iocontext.addInputHandler(new LocatorElementHandler());
		iocontext.addInputHandler(new DescriptionElementHandler());
	}

	/**
	 * Registers deserializers with the superclass only; the three codec instances are cast to
	 * Deserializer, and registerReaders registers separate instances of the same classes cast to
	 * Serializer.
	 */
	private void registerWriters() {
		super.registerDeserializer((Deserializer) new StyleDataCodec());
		super.registerDeserializer(new NodeStyleReader());
		super.registerDeserializer(new EdgeStyleReader());
		super.registerDeserializer(new ArrowReader());
		super.registerDeserializer(new ColorReader());
		super.registerDeserializer(new FontReader());
		super.registerDeserializer(new PositionReader());
		super.registerDeserializer(new SizeReader());
		super.registerDeserializer(new ExtensionDeserializer());
		super.registerDeserializer((Deserializer) new ViewDataCodec());
		super.registerDeserializer((Deserializer) new LayoutDataCodec());
		super.registerDeserializer(new NodeLabelReader(this));
		super.registerDeserializer(new EdgeLabelReader(this));
		super.registerDeserializer(new GroupReader(this));
		super.registerDeserializer(new PortReader(this));
	}

	/**
	 * Registers serializers with the superclass only; nothing is added to the readers list here.
	 */
	private void registerReaders() {
		super.registerSerializer((Serializer) new StyleDataCodec());
		super.registerSerializer(new ShapeReader());
		super.registerSerializer(new TagReader());
		super.registerSerializer(new StyleReader());
		super.registerSerializer(new ViewportReader());
		super.registerSerializer(new RotatedSliderSerializer());
		super.registerSerializer(new NoteReader());
		super.registerSerializer(new LayerReader());
		super.registerSerializer(new ExtensionSerializer());
		super.registerSerializer((Serializer) new ViewDataCodec());
		super.registerSerializer((Serializer) new LayoutDataCodec());
		super.registerSerializer(new ProxyWriter(this));
		super.registerSerializer(new ProxyReader(this));
		super.registerSerializer(new LabelModelReader(this));
		super.registerSerializer(new GroupNodeReader(this));
	}

	/**
	 * Installs seven lookups on the input context; the label writer base and label model writer
	 * get a null argument, and the other five receive this handler.
	 */
	protected void configureInputLookup(Graph2 graph2, InputContext ioctx) {
		super.configureInputLookup(graph2, ioctx);
		ioctx.registerLookup((labelType == null ? labelType = loadClass("app.graphml.io.LabelWriterBase") : labelType), new LabelWriterBase(null));
		ioctx.registerLookup((styleType == null ? styleType = loadClass("app.graphml.io.StyleDataSerializer") : styleType), new StyleDataSerializer(this));
		ioctx.registerLookup((nodeStyleType == null ? nodeStyleType = loadClass("app.graphml.io.NodeStyleHandler") : nodeStyleType), new NodeStyleHandler(this));
		ioctx.registerLookup((edgeStyleType == null ? edgeStyleType = loadClass("app.graphml.io.ContextWriter") : edgeStyleType), new ContextWriter(this));
		ioctx.registerLookup((groupType == null ? groupType = loadClass("app.graphml.io.GroupNodeWriter") : groupType), new GroupNodeWriter(this));
		// The key here is the fP interface, and the value registered under it is a
		// ProxyNodeWriter.
		ioctx.registerLookup((elementParserType == null ? elementParserType = loadClass("app.graphml.io.fP") : elementParserType), new ProxyNodeWriter(this));
		ioctx.registerLookup((labelModelType == null ? labelModelType = loadClass("app.graphml.io.LabelModelWriter") : labelModelType), new LabelModelWriter(null));
	}

	/**
	 * Adds a listener to the output events and also registers an EdgeGroupHandler lookup on the
	 * output context.
	 */
	protected void configureOutputEvents(Graph2 graph2, OutputContext iocontext) {
		super.configureOutputEvents(graph2, iocontext);
		iocontext.getOutputEvents().addListener(new LayerReadHandler(this));
		iocontext.registerLookup((edgeGroupType == null ? edgeGroupType = loadClass("app.graphml.io.EdgeGroupHandler") : edgeGroupType), new EdgeGroupHandler());
	}

	protected void configureInputEvents(Graph2 graph2, InputContext ioctx) {
		super.configureInputEvents(graph2, ioctx);
		ioctx.getInputEvents().addListener(new LayerHandler(this));
	}

	/**
	 * There are three outcomes: a Canvas with a registry gets EmptyStyleWriter, a Canvas without
	 * one gets FallbackStyleWriter, and any other graph uses the superclass handler.
	 */
	protected StyleHandler createStyleHandler(InputContext nioctx, Graph2 graph2) {
		if (graph2 instanceof Canvas) {
			NodePainterRegistry npr = NodePainterRegistry.forGraph(graph2);
			if (npr != null) {
				return new EmptyStyleWriter();
			}
			return new FallbackStyleWriter();
		}
		return super.createStyleHandler(nioctx, graph2);
	}

	/**
	 * Because addWriter and addReader insert at index 0, the lists end up in reverse order. After
	 * construction, writers starts with ShapeNodeSerializer and ends with NodeRealizerSerializer,
	 * and readers starts with ElbowSerializer and ends with EdgeSerializer.
	 */
	protected void registerPrimarySerializers() {
		this.addWriter(new NodeRealizerSerializer());
		this.addWriter(new ShapeRealizerSerializer());
		this.addWriter(new GroupRealizerSerializer());
		this.addWriter(new ImageRealizerSerializer());
		this.addWriter(new TableRealizerSerializer());
		this.addWriter(new SvgRealizerSerializer());
		this.addWriter(new LabelSerializer());
		this.addWriter(new ShapeNodeSerializer());
		this.addReader(new EdgeSerializer());
		this.addReader(new PolyLineSerializer());
		this.addReader(new ArcSerializer());
		this.addReader(new BezierSerializer());
		this.addReader(new OrthogonalSerializer());
		this.addReader(new ElbowSerializer());
	}

	/**
	 * The flag is set after the superclass defaults, so it replaces any value they put under the
	 * same key.
	 */
	protected void configureOutputProperties(Graph2 graph2, OutputContext iocontext) {
		super.configureOutputProperties(graph2, iocontext);
		iocontext.setProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
	}

	/**
	 * All three flags are set to TRUE after the superclass call, replacing any earlier value under
	 * the same keys.
	 */
	protected void configureInputProperties(Graph2 graph2, InputContext iocontext) {
		super.configureInputProperties(graph2, iocontext);
		iocontext.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
		iocontext.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
		iocontext.setProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
	}

	/**
	 * Null is rejected; a non-null serializer goes to the front, ahead of all earlier ones, and
	 * adding the same one twice keeps both entries.
	 */
	public void addWriter(ElementSerializer es) {
		if (es == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		this.writers.add(0, es);
	}

	public void addReader(AttributeSerializer as) {
		if (as == null) {
			throw new IllegalArgumentException("serializer may not be null");
		}
		this.readers.add(0, as);
	}

	/**
	 * Removes only the first equal entry; an argument not in the list leaves the list unchanged.
	 */
	public void removeWriter(ElementSerializer es) {
		this.writers.remove(es);
	}

	public void removeReader(AttributeSerializer as) {
		this.readers.remove(as);
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message,
	 * so the lazy field initializers need no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by the caller affect this
	 * handler's list.
	 */
	static List getWriters(GraphMLHandler h) {
		return h.writers;
	}

	static List getReaders(GraphMLHandler h) {
		return h.readers;
	}
}
