/*
 * Turns a '$'-prefixed token such as "$1B" into a LexUnsignedByte from 0 to 255, and keeps radix
 * 16 so that the byte prints back in the same hex form.
 */
package com.elteria.driver;

public class GrammerHexOctet extends AbstractGrammer {
	@Override
	public boolean isMatch(CommandStringToken token) {
		if ((token.type== CommandStringToken.TokenType.NormalToken) && (token.tokenVal.startsWith("$")))
				return true;
		else
			return false;		
	}

	@Override
	public LexUnsignedByte parse(CommandStringToken token) throws CommandParseException {
		try {
			// A bare "$" leaves an empty string here, and parseInt rejects it as
			// NumberFormatException.
			int value = Integer.parseInt(token.tokenVal.substring(1), 16);
			// parseInt accepts a sign, so "$-1" parses and is rejected here.
			if (value < 0)
				throw new NumberFormatException("< 0");
			// "$100" (256) is the smallest value rejected here.
			if (value > 0xFF)
				throw new NumberFormatException("> 255");
			return new LexUnsignedByte(value, 16);
		} 
		catch (NumberFormatException nfe)
		{
			// Every failure comes out as one parse error, which carries the reason and the
			// original token text.
			throw new CommandParseException("invalid hex byte: " + nfe.getMessage() + " " + token.tokenVal, token.tokenStartIdx);
		}
	}
}
