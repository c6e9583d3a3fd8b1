/*
 * Escapes the five characters &, ", ', < and > in a string using chained regex replacements. &, <
 * and > become HTML entities, and the two quote characters become backslash-prefixed forms.
 */
package fm.xiami.util;

public class CharacterEscape {
	public static final char ESCAPE_CHAR_1 = '&';
	public static final char ESCAPE_CHAR_2 = '"';
	public static final char ESCAPE_CHAR_3 = '\'';
	public static final char ESCAPE_CHAR_4 = '<';
	public static final char ESCAPE_CHAR_5 = '>';
	public static final String REPLACE_STR_1 = "&amp;";
	public static final String REPLACE_STR_2 = "\\\\&quot;";
	public static final String REPLACE_STR_3 = "\\\\'";
	public static final String REPLACE_STR_4 = "&lt;";
	public static final String REPLACE_STR_5 = "&gt;";

	public static final String escapeStr(String in) {
		String out = in;
		// & is replaced first so that the ampersands inserted by later steps stay as written; if
		// it ran after them, &lt; would turn into &amp;lt;. A null input throws
		// NullPointerException here.
		out = out.replaceAll(String.valueOf(ESCAPE_CHAR_1), REPLACE_STR_1);
		// In a replaceAll replacement, the doubled backslash in the constant yields one literal
		// backslash, so a double quote becomes \&quot;.
		out = out.replaceAll(String.valueOf(ESCAPE_CHAR_2), REPLACE_STR_2);
		out = out.replaceAll(String.valueOf(ESCAPE_CHAR_3), REPLACE_STR_3);
		out = out.replaceAll(String.valueOf(ESCAPE_CHAR_4), REPLACE_STR_4);
		out = out.replaceAll(String.valueOf(ESCAPE_CHAR_5), REPLACE_STR_5);

		return out;
	}
}
