/*
 * Turns a command string into lexemes and renders them back as text or hex bytes. The constructor
 * tokenizes the string, then gives each token to the first grammar in the static list whose
 * isMatch accepts it, storing the parsed lexemes in order. The rendering methods walk that list
 * and pass an optional variable override to each lexeme.
 */
package com.elteria.driver;

import java.io.IOException;
import java.util.ArrayList;

public class CommandStringParser {

	/**
	 * Grammars are tried in this order and the first match wins, so an earlier grammar shadows a
	 * later one for any token both accept.
	 */
	static private ArrayList<AbstractGrammer> grammers = new ArrayList<AbstractGrammer>();

	static {
		grammers.add(new GrammerChecksum());
		grammers.add(new GrammerFormatCommand());
		grammers.add(new GrammerStringLiteral());
		grammers.add(new GrammerHexOctet());
		grammers.add(new GrammerDecimalOctet());
		grammers.add(new GrammerVolSubs());
		grammers.add(new GrammerDelay());
	}

	private ArrayList<AbstractLexeme> lexemes = new ArrayList<>();
	private final String cmdString;

	public CommandStringParser(String cmdString) throws CommandParseException {
		this.cmdString = cmdString;
		CommandStringTokenizer tokenizer = new CommandStringTokenizer(cmdString);
		ArrayList<CommandStringToken> tokens = tokenizer.gatherTokens();
		for (CommandStringToken token : tokens) {
			boolean wasMatched = false;
			for (AbstractGrammer grammer : grammers) {
				if (grammer.isMatch(token)) {
					lexemes.add(grammer.parse(token));
					wasMatched = true;
					break;
				}
			}
			if (!wasMatched) {
				// A token that no grammar accepts aborts the whole parse, reporting the token's
				// start index so testParse can place its caret.
				throw new CommandParseException("unknown token " + token.tokenVal, token.tokenStartIdx);
			}
		}
	}

	/**
	 * Emits two uppercase hex digits per byte, masking with 0xff so negative bytes print as 80 to
	 * FF. With commaDelimited each byte gets a trailing comma and each lexeme a trailing space, so
	 * the delay bytes 1B 44 01 become "1B,44,01, ".
	 */
	public String makeNRCHexString(boolean commaDelimited, LocalVariableOverride overrideLamda) {
		final String formatter = (commaDelimited) ? ("%02X,") : ("%02X");
		StringBuffer output = new StringBuffer();
		for(AbstractLexeme l: lexemes) {
			for(byte b: l.encodedBytes(overrideLamda)) {
				output.append(String.format(formatter, (b&0xff)));
			}
			if(commaDelimited) {
				output.append(" ");
			}
		}
		return output.toString();
	}
	
	@Override
	public String toString() {
		return cmdString;
	}

	public String toStringFromLex(LocalVariableOverride override) {
		StringBuffer output = new StringBuffer();
		int lexCnt=lexemes.size();
		for(AbstractLexeme l : lexemes) {
			output.append(l.toString(override));
			// Counting down puts commas between lexemes but never after the last one.
			if(--lexCnt>0) {
				output.append(",");
			}
		}
		return output.toString();
	}

	public static void testParse(String s, LocalVariableOverride override) {
		try {
			CommandStringParser parser  = new CommandStringParser(s);
			System.out.println("success");
			System.out.println(parser);
			System.out.println(parser.toStringFromLex(null));
			System.out.println(parser.toStringFromLex(override));
			System.out.println(parser.makeNRCHexString(true, override));
			System.out.println(parser.makeNRCHexString(false, override));
		} catch (CommandParseException e) {
			System.out.println(s);
			// Builds errpos spaces so that the caret lands under the failing character of the
			// echoed input.
			String spaces = (e.errpos>0)?(new String(new char[e.errpos]).replace('\0', ' ')):"";
			System.out.println(spaces + "^ "+e.getMessage());
		}
	}

	
	public static void main(String[] args) throws IOException {

		final LocalVariableOverride override =  variable -> {
			switch(variable) {
			case Volume: return 99;
			case MatrixIn: return 1;
			case MatrixOut: return 4;
			default: return null;
			}
		};
		
		testParse("'IN=', &FORMAT(IN,'%d'), 'OUT=', &FORMAT(OUT,'%c',-1)," +
				"1 ,$1, $11,$FF,      255, 0, $0," + 
				"'abc', &VBIN, &VASC3, 'wertt',d30m ",override);
	
	}

}
