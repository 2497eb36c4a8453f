package ro.dalvetec.xml.transformer.xproc.api;

/**
 * Stand-in for the editor's API, which the editor hands in: the parameters for a parameter port,
 * "*" for all of them.
 */
public class XProcParametersPort {

	private final String portName;
	private final XProcParameter[] parameters;

	public XProcParametersPort(String portName, XProcParameter[] parameters) {
		this.portName = portName;
		this.parameters = parameters;
	}

	public String getPortName() {
		return portName;
	}

	public XProcParameter[] getParameters() {
		return parameters;
	}
}
