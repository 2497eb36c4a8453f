/*
 * Turns Calabash's message callbacks into DocumentPositionedInfo entries in the caller's set:
 * errors at severity 2, warnings at 1 and infos at 0, while fine, finer and finest calls do
 * nothing. Step messages go through add, which places them at the node's document and position or
 * at the pipeline. Thrown exceptions go to XProcUtils.processException, with the last argument
 * false for errors and true for warnings. Because messages is a Set, an entry equal to one already
 * there is not added again.
 */
package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcMessageListener;
import com.xmlcalabash.core.XProcRunnable;
import com.xmlcalabash.core.XProcRuntime;

import java.util.Set;

import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Collects what Calabash reports while it loads and runs a pipeline into the set it is given:
 * errors, warnings and infos. The fine, finer and finest messages are dropped.
 */
public class XProcErrorListener implements XProcMessageListener {

	/**
	 * Owned by the caller; this listener only adds to it and never clears it.
	 */
	private final Set<DocumentPositionedInfo> messages;
	private final XProcRuntime runtime;
	private final String pipelineURI;

	public XProcErrorListener(Set<DocumentPositionedInfo> messages, XProcRuntime runtime, String pipelineURI) {
		this.messages = messages;
		this.runtime = runtime;
		this.pipelineURI = pipelineURI;
	}

	public void error(XProcRunnable step, XdmNode node, String message, QName code) {
		if (code != null) {
			// With a code, the plain message is replaced by the text XProcUtils builds from an
			// XProcException carrying that code; warnings and infos never take this path.
			message = XProcUtils.getXProcExceptionMessage(new XProcException(code, message), runtime);
		}
		add(2, node, message, code);
	}

	public void error(Throwable exception) {
		messages.add(XProcUtils.processException(exception, runtime, pipelineURI, false));
	}

	public void warning(XProcRunnable step, XdmNode node, String message) {
		add(1, node, message, null);
	}

	public void warning(Throwable exception) {
		messages.add(XProcUtils.processException(exception, runtime, pipelineURI, true));
	}

	public void info(XProcRunnable step, XdmNode node, String message) {
		add(0, node, message, null);
	}

	public void fine(XProcRunnable step, XdmNode node, String message) {
	}

	public void finer(XProcRunnable step, XdmNode node, String message) {
	}

	public void finest(XProcRunnable step, XdmNode node, String message) {
	}

	/**
	 * Places the message at the node, or at the pipeline when there is no node.
	 */
	private void add(int severity, XdmNode node, String message, QName code) {
		// Without a node, the message points at the pipeline itself, with -1 for the unknown line
		// and column.
		String systemId = pipelineURI;
		int line = -1;
		int column = -1;
		if (node != null) {
			// A node whose document has no URI keeps the pipeline as system id but still gives its
			// own line and column.
			if (node.getDocumentURI() != null) {
				systemId = node.getDocumentURI().toString();
			}
			line = node.getLineNumber();
			column = node.getColumnNumber();
		}
		DocumentPositionedInfo dpi = new DocumentPositionedInfo(severity, message, systemId, line, column);
		// The code is null for warnings and infos, so whatever processErrorCode returns for null
		// becomes their additional info.
		dpi.setAdditionalInfo(XProcUtils.processErrorCode(code));
		messages.add(dpi);
	}
}
