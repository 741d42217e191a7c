package a.x.a;

import a.x.a.input.Deserializer;
import a.x.a.input.InputContext;
import a.x.a.input.ParseException;
import a.x.a.input.StyleHandler;
import a.x.a.u.DomXmlWriter;
import a.x.a.u.OutputContext;
import a.x.a.u.Serializer;
import app.graph.Graph2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;

/**
 * Writes a graph as a GraphML document and reads one into a graph. A run sets up a context
 * (properties, lookups, events, handlers, through the configure methods a subclass extends) and
 * hands the document's parts to the context's handlers: on writing the keys and then the graph,
 * on reading the root's children.
 */
public abstract class AbstractGraphMLHandler {
  public static final String NS = "http://graphml.graphdrawing.org/xmlns";
  /**
   * The data keys of every written document: id, the kind of owner and the name.
   */
  public static final String[][] KEYS = {{"d0", "node", "nodegraphics"}, {"d1", "edge", "edgegraphics"}};
  static final String IGNORE_POSTPROCESSOR_ERRORS = "y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS";

  private final List serializers = new ArrayList();
  private final List deserializers = new ArrayList();

  public void registerSerializer(Serializer serializer) {
    serializers.add(serializer);
  }

  public void registerDeserializer(Deserializer deserializer) {
    deserializers.add(deserializer);
  }

  public void write(Graph2 graph, OutputStream out) throws IOException {
    DomXmlWriter writer = new DomXmlWriter("graphml", NS);
    OutputContext ctx = new OutputContext(graph, writer, serializers);
    configureOutputProperties(graph, ctx);
    configureOutputLookup(graph, ctx);
    configureOutputEvents(graph, ctx);
    registerOutputDataHandlers(graph, ctx);
    configureOutputHandlers(graph, ctx);
    ctx.getOutputEvents().fire(ctx, "begin", graph);
    for (int i = 0; i < KEYS.length; i++) {
      ctx.write("key", KEYS[i]);
    }
    ctx.write("graph", graph);
    ctx.getOutputEvents().fire(ctx, "end", graph);
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(writer.getDocument()), new StreamResult(out));
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /**
   * Reads the document into the graph. Errors of the "end" listeners (the post-processing) are
   * dropped when IGNORE_POSTPROCESSOR_ERRORS is set.
   */
  public void read(Graph2 graph, InputStream in) throws IOException {
    Element root;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      f.setXIncludeAware(false);
      root = f.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      throw new IOException(e);
    }
    if (!"graphml".equals(root.getLocalName()) || !NS.equals(root.getNamespaceURI())) {
      throw new ParseException("not a GraphML document: " + root.getTagName());
    }
    InputContext ctx = new InputContext(graph, deserializers);
    configureInputProperties(graph, ctx);
    configureInputLookup(graph, ctx);
    configureInputEvents(graph, ctx);
    registerInputDataHandlers(graph, ctx);
    configureInputHandlers(graph, ctx);
    ctx.setStyleHandler(createStyleHandler(ctx, graph));
    ctx.getInputEvents().fire(ctx, "begin", graph);
    ctx.readChildren(root, graph);
    try {
      ctx.getInputEvents().fire(ctx, "end", graph);
    } catch (RuntimeException e) {
      if (!ctx.isSet(IGNORE_POSTPROCESSOR_ERRORS)) {
        throw e;
      }
    }
  }

  protected void configureOutputProperties(Graph2 graph, OutputContext ctx) {
  }

  protected void configureOutputLookup(Graph2 graph, OutputContext ctx) {
  }

  protected void configureOutputEvents(Graph2 graph, OutputContext ctx) {
  }

  protected void registerOutputDataHandlers(Graph2 graph, OutputContext ctx) {
  }

  protected void configureOutputHandlers(Graph2 graph, OutputContext ctx) {
  }

  protected void configureInputProperties(Graph2 graph, InputContext ctx) {
  }

  protected void configureInputLookup(Graph2 graph, InputContext ctx) {
  }

  protected void configureInputEvents(Graph2 graph, InputContext ctx) {
  }

  protected void registerInputDataHandlers(Graph2 graph, InputContext ctx) {
  }

  protected void configureInputHandlers(Graph2 graph, InputContext ctx) {
  }

  /**
   * A plain graph has no styles: no handler.
   */
  protected StyleHandler createStyleHandler(InputContext ctx, Graph2 graph) {
    return null;
  }
}
