package ro.dalvetec.exml.editor.xmleditor;

import java.util.List;

import ro.dalvetec.document.DocumentPositionedInfo;

/**
 * Stand-in for the editor's API, which the editor hands in: a failure carrying its positioned
 * messages.
 */
public class ErrorListException extends Exception {

	private final List<DocumentPositionedInfo> errors;

	public ErrorListException(List<DocumentPositionedInfo> errors) {
		super(errors.toString());
		this.errors = errors;
	}

	public List<DocumentPositionedInfo> getErrors() {
		return errors;
	}

	/**
	 * @return true when one of the messages is of error severity.
	 */
	public static boolean hasErrors(List<DocumentPositionedInfo> messages) {
		for (DocumentPositionedInfo message : messages) {
			if (message.getSeverity() == 2) {
				return true;
			}
		}
		return false;
	}
}
