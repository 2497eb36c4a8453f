package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Stand-in for the editor's API, which the editor hands in: where an output port goes, a URL and
 * or the editor's sequence view.
 */
public class XProcOutputPort {

	private final String portName;
	private final String url;
	private final boolean showInSequenceView;

	public XProcOutputPort(String portName, String url, boolean showInSequenceView) {
		this.portName = portName;
		this.url = url;
		this.showInSequenceView = showInSequenceView;
	}

	public String getPortName() {
		return portName;
	}

	public String getUrl() {
		return url;
	}

	public boolean showInSequenceView() {
		return showInSequenceView;
	}
}
