/*
 * Splits a command line into comma-separated tokens using a character-by-character state machine.
 * gatherTokens advances idx and switches on state, while makeToken turns the shared accumulator
 * into a CommandStringToken, adds it to tokens and sets the next state. A token is a bare word, a
 * single-quoted literal, or a word followed by parenthesized text. makeToken tokenizes that text
 * with a nested instance that disallows arguments, so nesting stops at one level.
 */
package com.elteria.driver;

import java.util.ArrayList;

public class CommandStringTokenizer {

	/**
	 * InToken and InQuotes fill accumulator and InParens fills arguments; ExpectingComma waits
	 * after a finished token for its separating comma.
	 */
	private static enum TokenState { ExpectingTokenStart, ExpectingComma, InToken, InQuotes, InParens };

	private TokenState state = TokenState.ExpectingTokenStart;
	private StringBuffer accumulator = new StringBuffer();
	private StringBuffer arguments = new StringBuffer();
	private int idx=0;
	private int startOfToken = 0;
	private final String commandLine;
	private ArrayList<CommandStringToken> tokens = new ArrayList<>();
	private final boolean allowTokenArgs;

	public CommandStringTokenizer(String commandLine, boolean allowTokenArgs)  {
		this.commandLine = commandLine;
		this.allowTokenArgs = allowTokenArgs;
	}

	public CommandStringTokenizer(String commandLine)  {
		this.commandLine = commandLine;
		this.allowTokenArgs = true;
	}
	
	

	protected boolean isWhiteSpace(char ch) {
		if (ch == ' ' || ch == '\t') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs with idx on the character that ends the token; an empty accumulator, such as from '',
	 * is an error.
	 */
	private void makeToken(TokenState newState) throws CommandParseException {
		if (accumulator.length() == 0) {
			throw new CommandParseException("empty character",idx);
		}

		// recursive call to handle arguments
		ArrayList<CommandStringToken> args = null;
		if (arguments.length() > 0) {
			try {
				args = new CommandStringTokenizer(arguments.toString(),false).gatherTokens();
			} catch (CommandParseException pe)
			{
				// Shifts the nested error index into this string: idx sits on ')', so idx minus
				// the argument length is the first argument character; for "f(a,,b)" the inner
				// error at 2 becomes 6-4+2=4, the second comma.
				throw new CommandParseException(pe.getMessage(), idx - arguments.length() + pe.errpos);
			}
			arguments = new StringBuffer();
		}
		CommandStringToken.TokenType tt = CommandStringToken.TokenType.NormalToken;
		// state still holds the pre-transition value here, so a token closed by a quote becomes a
		// literal.
		if(state==TokenState.InQuotes) {
			tt=CommandStringToken.TokenType.StringLiteral;
		}
		CommandStringToken tok = new CommandStringToken(accumulator.toString(), tt, startOfToken, args);
		tokens.add(tok);
		accumulator = new StringBuffer();
		state = newState;
	}

	public ArrayList<CommandStringToken> gatherTokens() throws CommandParseException {

		while (true) {

			// At end of input, ExpectingTokenStart after any token means the text ended with a
			// comma; a blank or whitespace-only line yields an empty list.
			if (idx == commandLine.length()) { // check for loop termination..
				switch (state) {
				case ExpectingTokenStart:
					if (!tokens.isEmpty()) {
						throw new CommandParseException("improper end with comma", idx);
					} else {
						return tokens; // blank commandLine case
					}
				case ExpectingComma:
					return tokens;
				case InToken:
					makeToken(null);
					return tokens;
				case InQuotes:
					throw new CommandParseException("unmatched quotes", idx);
				case InParens:
					throw new CommandParseException("unmatched parenthesis", idx);
				}
			}

			char ch = commandLine.charAt(idx);

			switch (state) {
			case ExpectingTokenStart:
				if (ch == ',') {
					throw new CommandParseException("misplaced comma", idx);
				} else if (ch == '(') {
					throw new CommandParseException("unexpected open parenthesis", idx);
				} else if (ch == '\'') {
					startOfToken = idx;
					state = TokenState.InQuotes;
				} else if (!isWhiteSpace(ch)) {
					startOfToken = idx;
					accumulator.append(ch);
					state = TokenState.InToken;
				}
				break;
			case ExpectingComma:
				if (ch == ',') {
					state = TokenState.ExpectingTokenStart;
				} else if (!isWhiteSpace(ch)) {
					throw new CommandParseException("expecting a comma", idx);
				}
				break;
			case InToken:
				if (ch == ',') {
					makeToken(TokenState.ExpectingTokenStart);
				} else if (ch == '(' && allowTokenArgs) {
					state=TokenState.InParens;
				} else if(isWhiteSpace(ch)) {
					// Whitespace ends a word, so "a b" fails with "expecting a comma" at b.
					makeToken(TokenState.ExpectingComma);
				} else {
					accumulator.append(ch);
				}
				break;
			case InQuotes:
				if(ch=='\'') {
					makeToken(TokenState.ExpectingComma);
				} else {
					accumulator.append(ch);
				}
				break;
			case InParens:
				if(ch==')') {
					makeToken(TokenState.ExpectingComma);
				} else {
					arguments.append(ch);
				}
				break;
			}
			idx++;
		}
	}
	
	/**
	 * Prints everything on one line with no newline: literals quoted, sub-tokens in brackets, each
	 * token followed by a dot.
	 */
	public static void printTokens(ArrayList<CommandStringToken> toks) {
		for(CommandStringToken tok:toks) {
			switch(tok.type) {
			case StringLiteral:
				System.out.print("\""+tok.tokenVal+"\".");
				break;
			case NormalToken:
				System.out.print(tok.tokenVal);
				if(tok.subTokens!=null) {
					System.out.print("[");
					printTokens(tok.subTokens);
					System.out.print("]");
				}
				System.out.print(".");
				break;
			}
		}
	}
}
