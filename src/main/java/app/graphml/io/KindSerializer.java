package app.graphml.io;

/**
 * A node realizer kind written under a fixed element name with what every node realizer has.
 */
class KindSerializer extends NodeSerializerBase {
	private final String name;
	private final Class type;

	KindSerializer(String name, Class type) {
		this.name = name;
		this.type = type;
	}

	public String getElementName() {
		return name;
	}

	public String getNamespaceURI() {
		return NAMESPACE;
	}

	public Class getRealizerClass() {
		return type;
	}
}
