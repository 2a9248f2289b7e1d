/*
 * Grammar contract: test whether a token fits, then parse it into a lexeme.
 */
package com.elteria.driver;

public abstract class AbstractGrammer {

	public abstract boolean isMatch(CommandStringToken token);
	public abstract AbstractLexeme parse(CommandStringToken token) throws CommandParseException;
}
