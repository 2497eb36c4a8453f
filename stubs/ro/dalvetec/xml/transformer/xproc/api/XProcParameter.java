package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Stand-in for the editor's API, which the editor hands in: a parameter passed on a parameter
 * port. It holds what an option holds.
 */
public class XProcParameter extends XProcOption {

	public XProcParameter(String namespaceURI, String localName, String value) {
		super(namespaceURI, localName, value);
	}
}
