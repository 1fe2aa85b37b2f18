// Stand-in for the orchestration server's type of the same name: only what the plug-in uses.
package ch.dunes.vso.sdk.api;

import java.util.Collections;
import java.util.List;

public class QueryResult {
	private final List<?> elements;

	public QueryResult() {
		this(Collections.emptyList());
	}

	public QueryResult(List<?> elements) {
		this.elements = elements;
	}

	public List<?> getElements() {
		return elements;
	}
}
