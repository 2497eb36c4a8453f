package ro.dalvetec.xml.transformer.xproc.calabash;

import com.xmlcalabash.core.XProcException;
import com.xmlcalabash.core.XProcRuntime;
import com.xmlcalabash.model.Step;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.type.ValidationException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Static helpers that turn Calabash and Saxon failures into positioned messages.
 */
public class XProcUtils {
	
	/**
	 * Uses the logger named after XProcTransformerImpl, so both classes log under one category.
	 */
	private static Logger logger = Logger.getLogger(XProcTransformerImpl.class.getName());
	
	  /**
	   * QName of the "code" attribute of an error entry.
	   */
	  private static QName _code = new QName("code");


	  /* No instance */
	  private XProcUtils() {
	    // NOOP
	  }
	  
	  /**
	   * Builds the link to the XProc specification section describing the error code.
	   *
	   * @param code the thrown error code.
	   */
	  public static URL processErrorCode(QName code) {
		if (code == null) {
			return null;
		}
		
	    String codeStr = code.getLocalName();
	    // XS0100 gets no specification link.
	    if (codeStr.equals("XS0100")){
	    	return null;
	    }
	    
	    try {
		    // Only static (XS), dynamic (XD) and step (XC) codes are linked. The leading "X" is
		    // dropped: "XD0011" gives "#err.D0011".
		    if (codeStr.startsWith("XS") || codeStr.startsWith("XD") || codeStr.startsWith("XC")) {
		    	return new URL("http://www.w3.org/TR/xproc/#err." + codeStr.substring(1));
		    }
		} catch (MalformedURLException e) {
			return null;
		}
	    
	    return null;
	    
	  }
	  
	  /**
	   * Walks the cause chain to its innermost throwable. The outermost XProcException on the way
	   * supplies the coded message and the XPL file and line. The innermost throwable adds its own
	   * detail and location, and its locator wins over the XPL position.
	   */
	  public static DocumentPositionedInfo processException(Throwable e, XProcRuntime runtime, String pipelineUri, boolean isWarning){
		  if (logger.isDebugEnabled()) {
			  logger.debug(e, e);
		  }
		  URL url = null;
		  StringBuilder message = new StringBuilder();
		  int line = -1;
		  int column = -1;
		  String systemId = pipelineUri;
		  boolean xprocCauseFound = false;
		  
		  // The loop stops at the innermost cause, so that throwable is handled after the loop,
		  // not inside it.
		  while (e.getCause() != null) {
			  if (e instanceof XProcException && ! xprocCauseFound) {
				  xprocCauseFound = true;
				  XProcException xprocException = (XProcException) e;
				  Step step = xprocException.getStep();
				  
				  // Create the message
				  message.append(getXProcExceptionMessage(xprocException, runtime));
	        
				  /* If there's a XPL file, get the line thereof from the XProcException. Discard the line provided from the original XML file */
				  if (step != null && step.xplFile() != null) {
					  systemId = step.xplFile();
					  // Only the line is known here; the column stays -1 unless a locator sets it.
					  line = step.xplLine();
				  }
	          
			  }
			  e = e.getCause();
		  }

		  SourceLocator locator = null;
		  if (e instanceof XProcException) {
			  XProcException xprocException = (XProcException)e;
			  // When an outer XProcException already gave the coded text, only the plain message
			  // is appended so the code is not repeated.
			  if (xprocCauseFound || xprocException.getErrorCode() == null) {
				  message.append(xprocException.getMessage());
			  } else {
				  message.append(getXProcExceptionMessage(xprocException, runtime));
			  }
			  locator = xprocException.getLocator();
			  url = processErrorCode(xprocException.getErrorCode());
		  } else if (e instanceof TransformerException) {
			  TransformerException transformerException = (TransformerException) e;
			  locator = transformerException.getLocator();
			  // The leading space separates this text from any XProc message appended before it.
			  message.append(' ').append(transformerException.getMessage());
		  } else if (e instanceof SaxonApiException) {
			  SaxonApiException saxonE = (SaxonApiException) e;
			  if (saxonE.getCause() instanceof TransformerException) {
				  locator = ((TransformerException)saxonE.getCause()).getLocator();
			  }
			  message.append(' ').append(e.getMessage());
		  } else if (e instanceof ValidationException) {
			  ValidationException validationException = (ValidationException)e;
			  message.append(' ').append(e.getMessage());
			  locator = validationException.getLocator();
		  } else if (e instanceof SAXParseException) {
			  SAXParseException saxParseException = (SAXParseException)e;
			  message.append(' ').append(e.getMessage());
			  line = saxParseException.getLineNumber();
			  column = saxParseException.getColumnNumber();
			  // Without a system id the message stays attached to the pipeline URI.
			  if (saxParseException.getSystemId() != null) {
				  systemId = saxParseException.getSystemId();
			  }
		  } else if (e instanceof ClassNotFoundException) {
			  message.append("java.lang.ClassNotFoundException: ").append(e.getMessage());
		  } else {
			  message.append(' ').append(e.getMessage());
		  }
		  
		  // A locator replaces all three position values, even those taken from the XPL step.
		  if (locator != null) {
			  systemId = locator.getSystemId();
			  line = locator.getLineNumber();
			  column = locator.getColumnNumber();
		  }
		  // 1 is a warning, 2 an error.
		  int type = isWarning ? 1 : 2; 
		  DocumentPositionedInfo dpi =
			  new DocumentPositionedInfo(type, message.toString(), systemId, line, column);
		  // url is null when the code has no specification link.
		  dpi.setAdditionalInfo(url);
		 
		  return dpi;
	  }	  
	  
		/**
		 * Get the Calabash message from XProcException.
		 * 
		 * @param xprocException  The caught XProcException.
		 * @param runtime XProcRuntime processor used to transform the XProc.
		 * @return the message.
		 */
		static String getXProcExceptionMessage(XProcException xprocException, XProcRuntime runtime){
			// Builds "code : message description". The message or description part is left out
			// when it is null.
			StringBuilder message = new StringBuilder();	  
			
			if (xprocException.getErrorCode() != null) {
				/* Error code, message and the description from the error list. */
				message.append(xprocException.getErrorCode()).append(" : ");
				if (xprocException.getMessage() != null){
					message.append(xprocException.getMessage());
				}
				String errorDesc = errorMessage(xprocException.getErrorCode(), runtime);
				if (errorDesc != null) {
					message.append(" ").append(errorDesc);
				}
			} else {
				message.append(xprocException.getMessage());
			}
		  
			return message.toString();
		}
	  
	  /**
	   * Gets the corresponding error message for the passed error code.
	   *
	   * @param code the thrown error code.
	   */
	  public static String errorMessage(QName code, XProcRuntime runtime) {
	    String message = null ;
	    /* Finds the error list file embedded */
	    InputStream errorList = XProcUtils.class.getResourceAsStream("/etc/error-list.xml");
	    if (errorList != null) {
	      /* Try to match the error for the passed code */
	      try {
	        // Parse the error list
	        SAXSource saxSource = new SAXSource(new InputSource(errorList));
	        XdmNode errorListTree = runtime.getProcessor().newDocumentBuilder().build(saxSource);
	        XdmSequenceIterator errorsIterator = errorListTree.axisIterator(
	                Axis.DESCENDANT, new QName("", "http://www.w3.org/ns/xproc-error", "error"));
	        while (errorsIterator.hasNext()){
		      XdmNode msgEl = (XdmNode)errorsIterator.next();
	          // Matched by local name only, so the namespace of the code does not matter. The
	          // first matching entry wins.
	          if (code.getLocalName().equals(msgEl.getAttributeValue(_code))) {
	            message = msgEl.getStringValue();
	            break;
	          }
	        }
	      } catch (SaxonApiException e) {
	        // ignore the exception
	      } finally {
	        try {
	          errorList.close();
	        } catch (IOException e) {
	          // ignore the exception
	        }
	      }
	    }

	    return message;
	  }


}
