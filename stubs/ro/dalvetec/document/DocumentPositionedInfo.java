/*
 * Holds one positioned message; equality and hash use severity, message, system ID, line and
 * column but not the additional info, which toString appends when set.
 */
package ro.dalvetec.document;

import java.util.Objects;

/**
 * Stand-in for the editor's API, which the editor hands in: a message placed in a document.
 * Severity 0 is an info, 1 a warning, 2 an error.
 */
public class DocumentPositionedInfo {

	private static final String[] SEVERITIES = {"info", "warning", "error"};

	private final int severity;
	private final String message;
	private final String systemID;
	private final int line;
	private final int column;
	private Object additionalInfo;

	public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column) {
		this.severity = severity;
		this.message = message;
		this.systemID = systemID;
		this.line = line;
		this.column = column;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getSystemID() {
		return systemID;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public Object getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Object additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DocumentPositionedInfo)) {
			return false;
		}
		DocumentPositionedInfo other = (DocumentPositionedInfo) o;
		return severity == other.severity && line == other.line && column == other.column
				&& Objects.equals(message, other.message) && Objects.equals(systemID, other.systemID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(severity, message, systemID, line, column);
	}

	@Override
	public String toString() {
		return SEVERITIES[severity] + " " + systemID + " " + line + ":" + column + " " + message
				+ (additionalInfo != null ? " " + additionalInfo : "");
	}
}
