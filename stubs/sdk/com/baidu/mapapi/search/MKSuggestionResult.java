// Stand-in for MKSuggestionResult of the Baidu map SDK 2.x, which no registry serves (the stand-in
// search finds nothing, so a result stays empty).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {
	protected ArrayList<MKSuggestionInfo> suggestions = new ArrayList<MKSuggestionInfo>();

	public int getSuggestionNum() {
		return suggestions.size();
	}

	public MKSuggestionInfo getSuggestion(int index) {
		return suggestions.get(index);
	}
}
