package ro.dalvetec.xml.transformer.xproc.api;

import java.util.List;
import java.util.Map;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;

/**
 * Stand-in for the editor's API, which the editor hands in: what the editor calls on an XProc
 * transformer.
 */
public interface XProcTransformerInterface {

	void initialize(String pipelineURI, String uriResolverClass, String entityResolverClass);

	boolean supportsValidation();

	List<DocumentPositionedInfo> validate();

	Map<String, List<ResultItem>> transform(XProcInputPort[] inputPorts, XProcOutputPort[] outputPorts,
			XProcOption[] options, XProcParametersPort[] parametersPorts) throws Exception;

	List<DocumentPositionedInfo> getLastTransformationMessages();
}
