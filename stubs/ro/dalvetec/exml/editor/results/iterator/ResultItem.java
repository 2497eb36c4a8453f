package ro.dalvetec.exml.editor.results.iterator;

/**
 * Stand-in for the editor's API, which the editor hands in: one serialized result of a port. The
 * type is not read here.
 */
public class ResultItem {

	private final String content;

	public ResultItem(short type, String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
