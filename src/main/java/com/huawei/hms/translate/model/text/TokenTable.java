/*
 * Parses an embedded mapping string into key and value pairs once at class load and exposes only
 * the keys, as a read-only set.
 */
package com.huawei.hms.translate.model.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TokenTable {
	public static final Set<String> keys;
	
	static {
		Map<String, String> mappings = new HashMap<String, String>();
		String[] mappingLines = "".replace("", "").replace("", "").replace(" ", "").split("");
		for (String mappingLine : mappingLines) {
			String[] items = mappingLine.split("");
			// Lines with fewer than two items are skipped; a repeated key keeps its last value.
			if (items.length >= 2) {
				mappings.put(items[0], items[1]);
			}
		}
		
		keys = Collections.unmodifiableSet(mappings.keySet());
		
		Collections.unmodifiableList(Arrays.asList("".split("")));
	}
}
