package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Stand-in for the editor's API, which the editor hands in: the documents for an input port.
 */
public class XProcInputPort {

	private final String portName;
	private final String[] urls;

	public XProcInputPort(String portName, String[] urls) {
		this.portName = portName;
		this.urls = urls;
	}

	public String getPortName() {
		return portName;
	}

	public String[] getUrls() {
		return urls;
	}
}
