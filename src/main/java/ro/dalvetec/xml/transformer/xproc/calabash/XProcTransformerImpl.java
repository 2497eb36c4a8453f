/*
 * Runs an XProc pipeline through the Calabash runtime and collects its serialized outputs and
 * messages. initialize must be called first to store the pipeline URI and the resolver class
 * names. validate and transform each build a fresh configuration and runtime from these values,
 * attach an XProcErrorListener that fills a message set, and then load the pipeline. transform
 * then feeds in parameters, options and input documents, runs the pipeline and maps each output
 * port name to a list of result items; any failure becomes an ErrorListException built from the
 * collected messages. The messages of the latest transform stay readable through
 * getLastTransformationMessages.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcConfiguration;
import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.io.ReadablePipe;
import com.xmlcalabash.io.WritableDocument;
import com.xmlcalabash.model.RuntimeValue;
import com.xmlcalabash.model.Serialization;
import com.xmlcalabash.runtime.XPipeline;
import com.xmlcalabash.util.LogOptions;
import com.xmlcalabash.util.URIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.InputSource;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface;

public class XProcTransformerImpl implements XProcTransformerInterface {

	protected String pipelineURI;
	private String uriResolverClass;
	private String entityResolverClass;
	/**
	 * The listener fills this during transform, and each transform clears it first, so it only
	 * holds messages from the most recent call; the linked set keeps arrival order and drops
	 * entries equal to one it already holds.
	 */
	private Set<DocumentPositionedInfo> transformationMessages = new LinkedHashSet<DocumentPositionedInfo>();

	/* (non-Javadoc)
	 * @see ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface#validate()
	 */
	public List<DocumentPositionedInfo> validate(){
		// With no pipeline there is nothing to check, so the caller gets null rather than an empty
		// list.
		if (pipelineURI == null) {
			return null;
		}
		
		XProcConfiguration config = new XProcConfiguration(true);
		// Logging is turned off only here; transform keeps the configuration's default.
		config.logOpt = LogOptions.OFF;
		config.uriResolver = uriResolverClass;
		config.entityResolver = entityResolverClass;
		Set<DocumentPositionedInfo> validationMessages = new LinkedHashSet<DocumentPositionedInfo>();
		XProcRuntime runtime = new XProcRuntime(config);
		runtime.setMessageListener(new XProcErrorListener(validationMessages, runtime, pipelineURI));
		
		try {
			// Only loading happens here, so static errors arrive through the listener and the
			// pipeline is never run.
			runtime.load(pipelineURI);	
		} catch (Throwable t) {
			// Ensure we have at least an error for the validation.
			if (validationMessages.isEmpty()) {
				// An XProcException adds nothing when the listener recorded nothing; any other
				// throwable is converted so that a failed load does not return an empty result.
				if (! (t instanceof XProcException)) {
					validationMessages.add(XProcUtils.processException(t, runtime, pipelineURI, false));
				}
			}
		}
		//Return a list with the messages.
		return new ArrayList<DocumentPositionedInfo>(validationMessages);
	}
	
	public Map<String, List<ResultItem>>  transform(XProcInputPort[] inputPorts, 
			XProcOutputPort[] outputPorts, XProcOption[] options, XProcParametersPort[] parametersPorts) throws Exception{
		
		XProcConfiguration config = new XProcConfiguration(true);
		config.uriResolver = uriResolverClass;
		config.entityResolver = entityResolverClass;
		transformationMessages.clear();
		XProcRuntime runtime = new XProcRuntime(config);
		// The listener shares the field, so messages from loading, running and reading outputs all
		// build up in one set.
		runtime.setMessageListener(new XProcErrorListener(transformationMessages, runtime, pipelineURI));
		//The resulting map.
		Map<String, List<ResultItem>> result = new HashMap<String, List<ResultItem>>();
		
		try {
			// This is thrown inside the try so that the catch turns it into a positioned message
			// and an ErrorListException.
			if (pipelineURI == null) {
				throw new IllegalArgumentException("The pipeline was no specified.");
			}
			XPipeline pipeline = runtime.load(pipelineURI);
			
			// Load errors reported through the listener end the call with an empty map instead of
			// an exception; callers find the reasons through getLastTransformationMessages.
			if (ErrorListException.hasErrors(new ArrayList<DocumentPositionedInfo>(transformationMessages))) {
				//Most probably calabash was not able to load the pipeline (validation error).
				return result;
			}
			
			Set<String> docPorts = pipeline.getInputs();
			
			//Set the parameters
			if (parametersPorts != null) {
				for (XProcParametersPort xProcParametersPort : parametersPorts) {
					String pipelinePortName = xProcParametersPort.getPortName();
					if (xProcParametersPort.getParameters() != null) {
						// A port name of "*" uses the setParameter overload that takes no port;
						// any other name targets that named port.
						if ("*".equals(pipelinePortName)) {
							//Set parameters on all input ports.
							for (XProcParameter parameter : xProcParametersPort.getParameters()) {
								pipeline.setParameter(new QName("", parameter.getNamespaceURI(), parameter.getLocalName()), new RuntimeValue(parameter.getValue()));
							}
						} else {
							//Set parameter on a single port.
							for (XProcParameter parameter : xProcParametersPort.getParameters()) {
								pipeline.setParameter(pipelinePortName, new QName("", parameter.getNamespaceURI(), parameter.getLocalName()), new RuntimeValue(parameter.getValue()));
							}
						}
						
					}
				}
			}
			
			//Set options
			if (options != null) {
				for (XProcOption option : options) {
					pipeline.passOption(new QName("", option.getNamespaceURI(), option.getLocalName()), 
							new RuntimeValue(option.getValue(), null, null));
				}
			}
			
			//Set inputs
			if (inputPorts != null) {
				for (XProcInputPort xProcInputPort : inputPorts) {
					// Ports the pipeline does not declare are skipped silently.
					if (docPorts.contains(xProcInputPort.getPortName())) {
						XdmNode doc = null;	
						if (xProcInputPort.getUrls() == null || xProcInputPort.getUrls().length == 0) {
							//No documents to connect to this port.
							continue;
						}

						// Clearing happens only once a port has at least one URL, so an empty URL
						// list leaves the port's binding untouched. For example, URLs {"a.xml", "
						// ", "-"} clear the port, then write a.xml parsed against the working
						// directory, skip the blank entry, and write a document read from standard
						// input.
						pipeline.clearInputs(xProcInputPort.getPortName());				
						for(String url : xProcInputPort.getUrls()){
							if ("-".equals(url)) {
								doc = runtime.getProcessor().newDocumentBuilder().build(new SAXSource(new InputSource( System.in )));
							} else {
								if(url.trim().length() > 0){
									doc = runtime.parse(url, URIUtils.cwdAsURI().toASCIIString());
								} else {
									// Blank entries name no document.
									continue;
								}
							}
							pipeline.writeTo(xProcInputPort.getPortName(), doc);
						}

					}
				}
			}
			// Parameters, options and inputs must all be set before this call, since the outputs
			// are read from the pipeline afterwards.
			pipeline.run();

			// A copy is made so requested ports can be removed from it; whatever remains is
			// collected after the loop.
			List<String> outputs = new ArrayList<String>(pipeline.getOutputs()); 
			
			if (outputPorts != null) {
				for (int i = 0; i < outputPorts.length; i++) {
					String outputName = outputPorts[i].getPortName();
					if (outputs.contains(outputName)) {
						// Removing the name means a requested port is never collected again below,
						// even when showInSequenceView is false and no entry goes into the result.
						outputs.remove(outputName);
					} else {
						continue;
					}
					List<ResultItem> outputList = new ArrayList<ResultItem>();
					
					Serialization serialization = pipeline.getSerialization(outputName);
					// A non-blank URL writes every document of the port to that location using the
					// port's serialization; this is independent of the in-memory copy below.
					if (outputPorts[i].getUrl() != null && outputPorts[i].getUrl().trim().length() > 0) {
						//Write the output to an URL.
						WritableDocument wd = new WritableDocument(runtime, outputPorts[i].getUrl(), serialization);
						ReadablePipe rpipe = pipeline.readFrom(outputName);
						while (rpipe.moreDocuments()) {
							wd.write(rpipe.read());
						}
					} 
					if (outputPorts[i].showInSequenceView()) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						WritableDocument wd = new WritableDocument(runtime, null, serialization, baos);
						ReadablePipe rpipe = pipeline.readFrom(outputName);
						while (rpipe.moreDocuments()) {
							wd.write(rpipe.read());
						}
						
						// A port that produced nothing yields an empty list rather than no entry
						// for that name.
						if (baos.size() > 0) {
							//Data was written to the OutputStream, add the content.
							outputList.add(new ResultItem((short) 0, new String(baos.toByteArray(), encodingOf(serialization))));
						}
						
						result.put(outputName, outputList);
					}
				}
			}
			
			
			// Ports that were not requested are still serialized in memory, and each one always
			// gets a map entry.
			if (!outputs.isEmpty()) {
				//Were not mapped to editor output. 
				for (String groupName : outputs) {
					List<ResultItem> rezultList = new ArrayList<ResultItem>();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					WritableDocument wd = new WritableDocument(runtime, null, pipeline.getSerialization(groupName), baos);
					ReadablePipe rpipe = pipeline.readFrom(groupName);
					while (rpipe.moreDocuments()) {
						wd.write(rpipe.read());
					}
					
					if (baos.size() > 0) {
						//Data was written to the OutputStream, add the content.
						rezultList.add(new ResultItem((short) 0, new String(baos.toByteArray(), encodingOf(pipeline.getSerialization(groupName)))));
					}
					
					result.put(groupName, rezultList);
				}
			}
		} catch (Throwable t) {
			// Listener messages take precedence; only when none were recorded is the throwable
			// itself converted into an error entry.
			if (transformationMessages.isEmpty()) {
				transformationMessages.add(XProcUtils.processException(t, runtime, pipelineURI, false));
			}
			// A new list is handed over, so later clears of the field leave the exception's list
			// intact.
			throw new ErrorListException(new ArrayList<DocumentPositionedInfo>(transformationMessages));
		}
		
		return result;
	}

	@Override
	public List<DocumentPositionedInfo> getLastTransformationMessages() {
		// Returns a copy, so callers cannot alter the stored set.
		return new ArrayList<DocumentPositionedInfo>(transformationMessages);
	}
	
	/**
	 * @see ro.dalvetec.xml.transformer.xproc.api.XProcTransformerInterface#initialize(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void initialize(String pipelineURI, String uriResolverClass, String entityResolverClass) {
		// Only stores the values; nothing is loaded until validate or transform is called.
		this.pipelineURI = pipelineURI;
		this.uriResolverClass = uriResolverClass;
		this.entityResolverClass = entityResolverClass;
	}

	@Override
	public boolean supportsValidation() {
		return true;
	}

	/**
	 * The encoding an output is serialized in: the one its serialization names, else UTF-8.
	 */
	private static String encodingOf(Serialization serialization) {
		// For example, a serialization that names no encoding, or a null serialization, decodes
		// the bytes as UTF-8.
		return serialization == null || serialization.getEncoding() == null ? "UTF-8" : serialization.getEncoding();
	}
}
