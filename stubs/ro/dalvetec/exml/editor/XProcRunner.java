/*
 * Parses command-line flags until the first argument not starting with a dash, which names the
 * pipeline; every later argument is a NAME=VALUE option. It groups inputs and parameters by port,
 * builds the port arrays, then initializes, validates and runs the transformer, printing each
 * result port and the messages, or the errors and exit status 1 on ErrorListException.
 */
package ro.dalvetec.exml.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.dalvetec.document.DocumentPositionedInfo;
import ro.dalvetec.exml.editor.results.iterator.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.ErrorListException;
import ro.dalvetec.xml.transformer.xproc.api.XProcInputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcOption;
import ro.dalvetec.xml.transformer.xproc.api.XProcOutputPort;
import ro.dalvetec.xml.transformer.xproc.api.XProcParameter;
import ro.dalvetec.xml.transformer.xproc.api.XProcParametersPort;
import ro.dalvetec.xml.transformer.xproc.calabash.XProcTransformerImpl;

/**
 * Stand-in for the editor: does its part from the command line. It initializes and validates the
 * transformer, runs the pipeline and prints what comes back. Arguments:
 * [-u URIRESOLVERCLASS] [-e ENTITYRESOLVERCLASS] [-i PORT=URL]... [-o PORT=URL]... [-s PORT]...
 * [-p [PORT@]NAME=VALUE]... PIPELINE [NAME=VALUE]...
 */
public class XProcRunner {

	public static void main(String[] args) throws Exception {
		String uriResolverClass = null;
		String entityResolverClass = null;
		String pipeline = null;
		Map<String, List<String>> inputs = new LinkedHashMap<>();
		Map<String, String> outputUrls = new LinkedHashMap<>();
		Set<String> outputNames = new LinkedHashSet<>();
		Set<String> shown = new LinkedHashSet<>();
		Map<String, List<XProcParameter>> parameters = new LinkedHashMap<>();
		List<XProcOption> options = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (pipeline != null) {
				String[] option = args[i].split("=", 2);
				options.add(new XProcOption("", option[0], option[1]));
			} else if (!args[i].startsWith("-")) {
				pipeline = args[i];
			} else {
				String flag = args[i];
				String value = args[++i];
				String[] pair = value.split("=", 2);
				if (flag.equals("-u")) {
					uriResolverClass = value;
				} else if (flag.equals("-e")) {
					entityResolverClass = value;
				} else if (flag.equals("-i")) {
					inputs.computeIfAbsent(pair[0], k -> new ArrayList<>()).add(pair[1]);
				} else if (flag.equals("-o")) {
					outputUrls.put(pair[0], pair[1]);
					outputNames.add(pair[0]);
				} else if (flag.equals("-s")) {
					shown.add(value);
					outputNames.add(value);
				} else if (flag.equals("-p")) {
					// Without PORT@, the parameter goes to port "*".
					String[] name = pair[0].contains("@") ? pair[0].split("@", 2) : new String[] {"*", pair[0]};
					parameters.computeIfAbsent(name[0], k -> new ArrayList<>()).add(new XProcParameter("", name[1], pair[1]));
				} else {
					throw new IllegalArgumentException("Unknown argument " + flag);
				}
			}
		}

		List<XProcInputPort> inputPorts = new ArrayList<>();
		for (Map.Entry<String, List<String>> input : inputs.entrySet()) {
			inputPorts.add(new XProcInputPort(input.getKey(), input.getValue().toArray(new String[0])));
		}
		List<XProcOutputPort> outputPorts = new ArrayList<>();
		for (String name : outputNames) {
			outputPorts.add(new XProcOutputPort(name, outputUrls.get(name), shown.contains(name)));
		}
		List<XProcParametersPort> parametersPorts = new ArrayList<>();
		for (Map.Entry<String, List<XProcParameter>> port : parameters.entrySet()) {
			parametersPorts.add(new XProcParametersPort(port.getKey(), port.getValue().toArray(new XProcParameter[0])));
		}

		XProcTransformerImpl transformer = new XProcTransformerImpl();
		transformer.initialize(pipeline, uriResolverClass, entityResolverClass);
		print("Validation:", transformer.validate());
		try {
			Map<String, List<ResultItem>> result = transformer.transform(inputPorts.toArray(new XProcInputPort[0]),
					outputPorts.toArray(new XProcOutputPort[0]), options.toArray(new XProcOption[0]),
					parametersPorts.toArray(new XProcParametersPort[0]));
			for (Map.Entry<String, List<ResultItem>> port : result.entrySet()) {
				System.out.println("Port " + port.getKey() + ":");
				for (ResultItem item : port.getValue()) {
					System.out.println(item.getContent());
				}
			}
			print("Messages:", transformer.getLastTransformationMessages());
		} catch (ErrorListException e) {
			print("Errors:", e.getErrors());
			System.exit(1);
		}
	}

	private static void print(String title, List<DocumentPositionedInfo> messages) {
		System.out.println(title);
		for (DocumentPositionedInfo message : messages) {
			System.out.println(message);
		}
	}
}
