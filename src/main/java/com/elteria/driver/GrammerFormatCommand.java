/*
 * Parses an &FORMAT command token into a lexeme that either defers formatting of a substitution
 * variable to the receiving side or formats it at once from a locally supplied value. parse checks
 * the argument count and the argument types, test-formats the format string, looks up the variable
 * and reads an optional signed 16-bit offset. The resulting LexFormatCommand is then encoded to
 * bytes by encodedBytes, or rendered as text by toString, and both ask the optional
 * LocalVariableOverride for a value first.
 */
package com.elteria.driver;

import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;

/**
 * Processes the &FORMAT command: &FORMAT(var, 'string' [, offset]).
 * 'var' is a substitution variable identifier, 'string' is a printf format
 * specifier and the optional third parameter is an offset added to the
 * variable's value before it is formatted.
 */
public class GrammerFormatCommand extends AbstractGrammer {
	/**
	 * Compared exactly against the token text, so the match is case-sensitive.
	 */
	final private String FORMATLEX = "&FORMAT";
	
		public class LexFormatCommand implements AbstractLexeme {
			private final SubstitutionVariable var;
			private final String formatString;
			/**
			 * Range -32768 to 32767, because parse reads it with Short.parseShort; it is sent as
			 * two bytes.
			 */
			private final short offset;
			public LexFormatCommand(SubstitutionVariable var, String formatString, short offset) 
			{
				this.var = var;
				this.offset = offset;
				this.formatString = formatString;
			}		
			
			
			public String toString() {
				// A zero offset is left out, so a command written with an explicit 0 offset prints
				// without its third argument.
				return "&FORMAT(" + var.identifier + "," + "'" + formatString + "'" + (offset == 0 ? "" : ("," + offset)) + ")";
			}
			
			public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
				// A missing override source and an override that returns null are handled the same
				// way, and both lead to the deferred escape encoding.
				Integer overrideValue = (overrideLamda != null ? (overrideLamda.getVal(var)) : null);
				if (overrideValue == null)
				{
					// No local value: encode as ESC 'F', variable index, offset (low byte,
					// high byte), followed by the NUL-terminated format string.
					byte[] format = formatString.getBytes(StandardCharsets.ISO_8859_1);
					// The six extra bytes are ESC, 'F', the variable index, two offset bytes and
					// the trailing NUL; for example "%d" gives 8 bytes: 27, 'F', index, lo, hi,
					// '%', 'd', 0.
					byte[] output = new byte[format.length + 6];
					// The format text starts at index 5, directly after the five header bytes.
					System.arraycopy(format, 0, output, 5, format.length);
					output[0] = 27;
					output[1] = (byte)'F';
					output[2] = var.index;

					// The low byte is sent first; an offset of 300 gives 0x2C then 0x01, and -1
					// gives 0xFF, 0xFF because >> keeps the sign.
					output[3] = (byte)(offset&0xff);
					output[4] = (byte)(offset>>8);
					output[output.length-1] = 0;
					
					return output;
				}
				
				// With a local value the format is applied now to value plus offset, so override
				// 5, offset 1 and "%d" give the bytes of "6".
				return String.format(formatString, overrideValue+offset).getBytes(StandardCharsets.ISO_8859_1);
			}
			
			public String toString(LocalVariableOverride overrideLamda) {
				Integer overrideValue = (overrideLamda != null ? (overrideLamda.getVal(var)) : null);
				if (overrideValue == null)
				{
					return this.toString();
				}
				
				// A "%c" format is shown as a hex byte literal, as the '$' hex byte syntax uses
				// (override 65 gives "$41"); any other format is wrapped in quotes, so "%03d" with
				// 7 gives "'007'".
				String substituteFormat = formatString.equals("%c") ? "$%02X" : ("'" + formatString + "'"); 
				int subval = overrideValue + offset;
				return String.format(substituteFormat, subval);
			}
		};
		
		public boolean isMatch(CommandStringToken token) {
			// Is the token the '&FORMAT' command name?
			if ((token.type == CommandStringToken.TokenType.NormalToken) && (token.tokenVal.equals(FORMATLEX)))
				return true;
			return false;
		}
	
	
		public LexFormatCommand parse(CommandStringToken token)	throws CommandParseException
		{
			// A token without a sub-token list has no parenthesised arguments at all.
			if (token.subTokens == null)
				throw new CommandParseException("&format command must have 2 or 3 arguments", token.tokenStartIdx);
			if (token.subTokens.size() < 2 || token.subTokens.size() > 3)
				throw new CommandParseException("&format command must have 2 or 3 arguments", token.tokenStartIdx);
			
			
			if (token.subTokens.get(0).type != CommandStringToken.TokenType.NormalToken)
				throw new CommandParseException("&format first argument can't be a string", token.tokenStartIdx);
			
			
			if (token.subTokens.get(1).type != CommandStringToken.TokenType.StringLiteral)
				throw new CommandParseException("&format second argument must be a string", token.tokenStartIdx);
			
			try {
				// The trial run with an int makes parse reject formats that could never take the
				// variable's value, e.g. "%f" (conversion mismatch) or "%d%d" (missing argument);
				// both throw subclasses of IllegalFormatException.
				String.format(token.subTokens.get(1).tokenVal, 99);
			} catch (IllegalFormatException e) {
				throw new CommandParseException("&format format string '" + token.subTokens.get(1).tokenVal + "' invalid", token.tokenStartIdx);
			}
			
			// The lookup is an exact, case-sensitive comparison with the variable identifiers.
			SubstitutionVariable var = SubstitutionVariable.find(token.subTokens.get(0).tokenVal);
			if (var==null)
			{
				throw new CommandParseException("&format variable unrecognized", token.tokenStartIdx);
			}
			// Stays 0 when only two arguments are given.
			short offset = 0;
			if (token.subTokens.size()==3)	
			{
				if (token.subTokens.get(2).type != CommandStringToken.TokenType.NormalToken)
					throw new CommandParseException("&format third argument must be a number", token.tokenStartIdx);
				else
					try {
						// Decimal with an optional sign; "40000" is out of short range and is
						// reported like any other non-number.
						offset = Short.parseShort(token.subTokens.get(2).tokenVal);
					} catch (NumberFormatException nfe)
					{
						throw new CommandParseException("&format third argument must be a number", token.tokenStartIdx);
					}
			}
			return  new LexFormatCommand(var, token.subTokens.get(1).tokenVal, offset);
				
		}	
}
