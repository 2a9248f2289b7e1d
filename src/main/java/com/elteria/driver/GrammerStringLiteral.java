/*
 * Recognizes string-literal tokens and wraps their text in a lexeme that prints in single quotes
 * and encodes to ISO-8859-1 bytes, ignoring any local-variable override.
 */
package com.elteria.driver;

import java.nio.charset.StandardCharsets;

public class GrammerStringLiteral extends AbstractGrammer {
	public class LexStringLiteral implements AbstractLexeme 
	{
		private final String origText;
		public LexStringLiteral(String origText) {
			this.origText = origText;
		}
		public String toString() {
			return "'" + origText + "'";
		}
		public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
			// Characters outside ISO-8859-1 are not rejected: String.getBytes replaces each one
			// with the charset's default replacement byte.
			return origText.getBytes(StandardCharsets.ISO_8859_1);
		}
		public String toString(LocalVariableOverride overrideLamda) {
			return this.toString();
		}		
	}
	
	@Override
	public boolean isMatch(CommandStringToken token) {
		if (token.type == CommandStringToken.TokenType.StringLiteral)
			return true;
		return false;
	}

	@Override
	public LexStringLiteral parse(CommandStringToken token)	throws CommandParseException {
		return new LexStringLiteral(token.tokenVal);
	}

}
