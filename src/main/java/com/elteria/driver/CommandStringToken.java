/*
 * An immutable token from the command-string tokenizer: its text, whether it is a string literal
 * or a normal token, its start index in the source, and any nested subtokens.
 */
package com.elteria.driver;

import java.util.ArrayList;

public class CommandStringToken {
	
	public enum TokenType {StringLiteral, NormalToken }
	final String tokenVal;
	final TokenType type;
	final int tokenStartIdx;
	final ArrayList<CommandStringToken> subTokens;

	CommandStringToken(String token, TokenType type, int tokenStartIdx,
			ArrayList<CommandStringToken> subTokens) {
		this.tokenVal = token;
		this.type = type;
		this.tokenStartIdx = tokenStartIdx;
		this.subTokens = subTokens;
	}
}
