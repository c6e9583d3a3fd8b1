package fm.xiami.util;

import java.util.Map;

public class ComponentJSStructStr {

	/**
	 * Writes the map as a JavaScript object literal whose values are escaped string literals, to be
	 * passed to a page's script.
	 */
	public static String getStr(Map<String, String> map) {
		StringBuilder js = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (js.length() > 1) {
				js.append(',');
			}
			js.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return js.append('}').toString();
	}

	private static String quote(String s) {
		if (s == null) {
			return "\"\"";
		}
		StringBuilder q = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				q.append('\\').append(c);
			} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				q.append(String.format("\\u%04x", (int) c));
			} else {
				q.append(c);
			}
		}
		return q.append('"').toString();
	}
}
