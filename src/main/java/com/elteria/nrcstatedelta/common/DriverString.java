/*
 * Parses a double-quoted, comma-separated value into a sequence of items: octets in hex, binary or
 * decimal, single-quoted text, and optional d/D delays. It renders them back either in the same
 * syntax (toString) or as raw characters (toSimpleString). The isAllHex flag is fixed at
 * construction and read by the inner octet class. When set, every unquoted token is hex and octets
 * print without a prefix. The copy constructor builds a new item for each source item.
 */
package com.elteria.nrcstatedelta.common;

import java.util.ArrayList;

public class DriverString {
	private ArrayList<StringItem> sequence = new ArrayList<>();
	private boolean isAllHex;


	private enum CharRepresentation {
		HEX(16),
		DEC(10), 
		BINARY(2);
		int radix;
		
		CharRepresentation(int radix) {
			this.radix = radix;			
		}

		/**
		 * The prefix maps '$' to hex and '%' to binary; any other character means decimal.
		 */
		public CharRepresentation getCharRepresentation(char prefix) {
			switch (prefix) {
			case '$':
				return HEX;
			case '%':
				return BINARY;
			default:
				return DEC;
			}
		}
		
		/**
		 * This is the inverse of getCharRepresentation: decimal has no prefix.
		 */
		public String getCharPrefix(CharRepresentation rep) {
			switch (rep) {
			case HEX:
				return "$";
			case BINARY: 
				return "%";
			default:
				return "";
			}
		}
	}
	
	public abstract class StringItem {
		public abstract String toStringSequence();
	}
	
	public class StringItemOctet extends StringItem {
		private CharRepresentation rep;
		private int charVal;
		
		public StringItemOctet(String s, CharRepresentation rep) {
			this.rep = rep;
			// The digits are parsed with the radix of rep, with no range check, so "1FF" in hex
			// gives 511. Bad digits raise NumberFormatException rather than ParseException.
			this.charVal = Integer.parseInt(s, rep.radix);
			
		}
		
		public StringItemOctet(StringItemOctet copy) {
			rep = copy.rep;
			charVal = copy.charVal;
		}
		
		public int getCharVal() {
			return charVal;
		}
		
		public CharRepresentation getCharRepresentation() {
			return rep;
		}
		
		@Override
		public String toString() {
			// The outer isAllHex setting takes priority over rep, so all-hex strings print bare
			// hex digits.
			if (isAllHex) {
				return FormatUtils.hex2(charVal);
			}
			else if (rep == CharRepresentation.HEX) {
				return new StringBuilder("$").append(FormatUtils.hex2(charVal)).toString();
			}
			else if (rep == CharRepresentation.BINARY) {
				return new StringBuilder("%").append(FormatUtils.toBinary(charVal)).toString();
			}
			else {
				return String.format("%d", charVal);
			}
		}

		@Override
		public String toStringSequence() {
			// The value is emitted as the character with that code, so hex 41 gives "A".
			return Character.valueOf((char)charVal).toString();
		}
	}	
	
	public class StringItemDelay extends StringItem {
		boolean isHigh;
		TimeValue timeValue;
		
		public StringItemDelay(String s) throws ParseException {
			if (s.startsWith("D")) {
				this.isHigh = true;
			}
			else if (s.startsWith("d")) {
				this.isHigh = false;				
			}
			else {
				throw new ParseException("Delay value must start with d or D " + s);
			}
			// 'D' marks high and 'd' marks low. TimeValue parses the text after that letter.
			this.timeValue = new TimeValue(removeFirstChar(s));
		}
		
		public StringItemDelay(StringItemDelay s) {
			this.isHigh = s.isHigh;
			this.timeValue = new TimeValue(s.timeValue);		
		}

		@Override
		public String toString() {
			return (isHigh ? "D" : "d") + timeValue.toString() ;
		}

		@Override
		public String toStringSequence() {
			// Delays add no characters to the simple string.
			return "";
		}
	}

	public class StringItemString extends StringItem {
		String stringVal;
		
		public StringItemString(String s) {
			this.stringVal = s;
		}
		
		public StringItemString(StringItemString copy) {
			this.stringVal = new String(copy.stringVal);
		}
		
		@Override
		public String toString() {
			return "'" + stringVal + "'";
		}

		@Override
		public String toStringSequence() {
			return stringVal;
		}
	}
	
	public ArrayList<StringItem> getSequence() {
		return sequence;
	}

	
	public DriverString(DriverString copy) {
		this.isAllHex = copy.isAllHex;
		for (StringItem item : copy.sequence) {
			// Classes are matched exactly, and an item of any other class is left out of the copy.
			if (item.getClass() == StringItemString.class) {
				sequence.add(new StringItemString((StringItemString)item));
			}
			else if (item.getClass() == StringItemOctet.class) {
				sequence.add(new StringItemOctet((StringItemOctet)item));
			}
			else if (item.getClass() == StringItemDelay.class) {
				sequence.add(new StringItemDelay((StringItemDelay)item));
			}
		}
	}

	public DriverString(String val, boolean allowDelays, boolean isAllHex) throws ParseException {
		this.isAllHex = isAllHex;
		// The whole value must be wrapped in double quotes, or a ParseException is thrown. The
		// inner text is then split on commas.
		String allVals = removeQuotes(val, "\"");
		String vals[] = LineTokenizer.splitIgnoringSingleQuotes(",", allVals, 0);
		for (String s : vals) {
			// Empty tokens are skipped, so "\"\"" or "\",,\"" yields an empty sequence that isNull
			// reports as true.
			if (s.length() == 0) {
				continue;
			}

			// Quoted text is checked before the hex mode, so 'abc' stays a string even in all-hex
			// strings.
			if (s.startsWith("'")) {
				sequence.add(new StringItemString(removeQuotes(s, "'")));
			}
			else if (isAllHex) {
				sequence.add(new StringItemOctet(s, CharRepresentation.HEX));
			}
			else if (s.startsWith("$")) {
				sequence.add(new StringItemOctet(removeFirstChar(s), CharRepresentation.HEX));
			}
			else if (s.startsWith("%")) {
				sequence.add(new StringItemOctet(removeFirstChar(s), CharRepresentation.BINARY));
			}
			else {
				// Tokens starting with d or D become delays only when allowDelays is set;
				// otherwise "d5" goes to the decimal parse and fails.
				if (allowDelays) {
					if (s.startsWith("d") || s.startsWith("D")) {
						sequence.add(new StringItemDelay(s));
					}
					else {
						sequence.add(new StringItemOctet(s, CharRepresentation.DEC));						
					}
				}
				else {
					sequence.add(new StringItemOctet(s, CharRepresentation.DEC));
				}
			}
		}
	}
	
	public static String removeFirstChar(String s) {
		return s.substring(1);
	}

	public static String removeQuotes(String str, String quoteChar) throws ParseException {
		// For example, removeQuotes("'ab'", "'") returns "ab". Both ends must carry the quote.
		if (!str.startsWith(quoteChar) || !str.endsWith(quoteChar)) {
			throw new ParseException("string does not start and end with " + quoteChar);
		}
		return str.substring(1, str.length()-1);			
	}
	
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("\"");
		int i = 0;
		for (StringItem item : sequence) {
			ret.append(item.toString());
			// The comma goes between items only, so three items give two commas.
			if (i < (sequence.size()-1)) {
				ret.append(",");
			}
			i++;
		}
		ret.append("\"");
		return ret.toString();
	}

	public String toSimpleString() {
		StringBuffer ret = new StringBuffer();
		for (StringItem item : sequence) 
		{
			ret.append(item.toStringSequence());
		}
		return ret.toString();
	}
	
	/**
	 * True exactly when the sequence holds no items, for example after parsing an empty quoted
	 * value.
	 */
	public boolean isNull() {
		if (sequence.size() == 0) {
			return true;
		}
		return false;
	}
}
