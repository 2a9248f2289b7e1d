/*
 * Matches a normal token whose first character is a digit and parses it as a base-10 value from 0
 * to 255. isMatch checks only that first character, so "12x" matches but parse then fails; any
 * failure becomes a CommandParseException at the token's start, such as "256" failing with ">
 * 255".
 */
package com.elteria.driver;

public class GrammerDecimalOctet extends AbstractGrammer {

	@Override
	public boolean isMatch(CommandStringToken token) {
		if( (token.type==CommandStringToken.TokenType.NormalToken) &&
			(token.tokenVal.length()>0) && 
			(token.tokenVal.charAt(0)>='0') && 
			(token.tokenVal.charAt(0)<='9')) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public LexUnsignedByte parse(CommandStringToken token) throws CommandParseException {
		try {
			int value = Integer.parseInt(token.tokenVal, 10);
			if(value <0) {
				throw new NumberFormatException("< 0");
			}
			if(value >255) {
				throw new NumberFormatException("> 255");
			}
			return new LexUnsignedByte(value,10);

		} catch(NumberFormatException nfe) {
			throw new CommandParseException("invalid decimal byte: "+nfe.getMessage()+" "+token.tokenVal,token.tokenStartIdx);
		}
	}


}
