package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Stand-in for the editor's API, which the editor hands in: an option passed to the pipeline.
 */
public class XProcOption {

	private final String namespaceURI;
	private final String localName;
	private final String value;

	public XProcOption(String namespaceURI, String localName, String value) {
		this.namespaceURI = namespaceURI;
		this.localName = localName;
		this.value = value;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	public String getValue() {
		return value;
	}
}
