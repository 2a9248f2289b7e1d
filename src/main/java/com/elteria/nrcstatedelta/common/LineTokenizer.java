/*
 * Splits one config line into its main key, optional subscript and value plus a map of further
 * properties, then offers typed lookups on that map. tokenize cuts the line at commas outside
 * quotes with split and each part at its first '=' with splitKeyValue; the find* methods go
 * through find to choose between stored text, default and ParseException.
 */
package com.elteria.nrcstatedelta.common;

import java.util.ArrayList;
import java.util.HashMap;

// a config file line: KEY[IDX]=VALUE,PROP=VALUE,PROP=VALUE...
public class LineTokenizer {

	public static class KeyValue {
		public String key;
		public String idx;	// hex subscript, null when the key has none
		public String value;
	}

	public static class LineTokens {
		public KeyValue mainKeyValue = new KeyValue();
		public HashMap<String, String> properties = new HashMap<>();
	}

	// returns null for a blank line
	public static LineTokens tokenize(String line) throws ParseException {
		if (line.trim().isEmpty()) {
			return null;
		}
		LineTokens lt = new LineTokens();
		// Double quotes count here too, so a quoted value may hold commas; the quote characters
		// stay in the parts. E.g. "BTN[1A]=Run,X=5" gives key BTN, idx 1A, value Run and property
		// X=5.
		String[] parts = split(",", line, 0, true);
		String[] kv = splitKeyValue(parts[0]);
		int open = kv[0].indexOf('[');
		if (open >= 0) {
			lt.mainKeyValue.idx = kv[0].substring(open + 1, kv[0].indexOf(']'));
			kv[0] = kv[0].substring(0, open);
		}
		lt.mainKeyValue.key = kv[0];
		lt.mainKeyValue.value = kv[1];
		for (int i = 1; i < parts.length; i++) {
			kv = splitKeyValue(parts[i]);
			// A repeated property name keeps its last value.
			lt.properties.put(kv[0], kv[1]);
		}
		return lt;
	}

	private static String[] splitKeyValue(String s) throws ParseException {
		// Only the first '=' splits, so a value may itself contain '='.
		int eq = s.indexOf('=');
		if (eq < 0) {
			throw new ParseException("no '=' in: " + s);
		}
		return new String[] { s.substring(0, eq).trim(), s.substring(eq + 1).trim() };
	}

	public static int findByte(String tag, HashMap<String, String> properties, int radix, Integer dflt) throws ParseException {
		String v = find(tag, properties, dflt);
		// No range check is made despite the name; with radix 16, "1A" yields 26.
		return (v == null) ? dflt : Integer.parseInt(v, radix);
	}

	public static int findWord(String tag, HashMap<String, String> properties, int radix, Integer dflt) throws ParseException {
		return findByte(tag, properties, radix, dflt);
	}

	public static boolean findBool(String tag, HashMap<String, String> properties, boolean dflt) throws ParseException {
		String v = find(tag, properties, dflt);
		// Only the exact text 1 reads as true; any other present value is false.
		return (v == null) ? dflt : v.equals("1");
	}

	public static DriverString findString(String tag, HashMap<String, String> properties, DriverString dflt) throws ParseException {
		String v = find(tag, properties, dflt);
		return (v == null) ? dflt : new DriverString(v, false, true);
	}

	// the property's text, or null when it is missing and has a default
	private static String find(String tag, HashMap<String, String> properties, Object dflt) throws ParseException {
		String v = properties.get(tag);
		// An empty value still counts as present and is returned as is.
		if (v == null && dflt == null) {
			throw new ParseException("missing " + tag);
		}
		return v;
	}

	public static String[] splitIgnoringSingleQuotes(String delim, String s, int limit) {
		return split(delim, s, limit, false);
	}

	// splits at delim outside of 'single' (and, if asked, "double") quotes into trimmed parts; limit > 0 caps the number of parts
	private static String[] split(String delim, String s, int limit, boolean doubleQuotesToo) {
		ArrayList<String> parts = new ArrayList<>();
		boolean inSingle = false, inDouble = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' && !inDouble) {
				inSingle = !inSingle;
			} else if (c == '"' && doubleQuotesToo && !inSingle) {
				inDouble = !inDouble;
			} else if (!inSingle && !inDouble && s.startsWith(delim, i) && (limit <= 0 || parts.size() < limit - 1)) {
				parts.add(s.substring(start, i).trim());
				start = i + delim.length();
				// Lands the next iteration just past a multi-character delimiter, since the loop
				// adds one.
				i = start - 1;
			}
		}
		// The tail is always added, so an empty string yields one empty part and a trailing
		// delimiter an empty last part.
		parts.add(s.substring(start).trim());
		return parts.toArray(new String[0]);
	}
}
