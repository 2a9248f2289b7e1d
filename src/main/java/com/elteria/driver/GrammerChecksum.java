package com.elteria.driver;

/**
 * Processes the &CHKSUM command: the NRC computes the checksum of the
 * bytes before it and sends it in its place, encoded as ESC 'C'.
 */
public class GrammerChecksum extends AbstractGrammer {
	final private String CHECKSUMLEX = "&CHKSUM";

	public class LexChecksum implements AbstractLexeme {
		public String toString() {
			return CHECKSUMLEX;
		}

		public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
			return new byte[] {27, (byte)'C'};
		}

		public String toString(LocalVariableOverride overrideLamda) {
			return this.toString();
		}
	}

	public boolean isMatch(CommandStringToken token) {
		return (token.type == CommandStringToken.TokenType.NormalToken) && token.tokenVal.equals(CHECKSUMLEX);
	}

	public LexChecksum parse(CommandStringToken token) throws CommandParseException {
		if (token.subTokens != null)
			throw new CommandParseException("&chksum takes no arguments", token.tokenStartIdx);
		return new LexChecksum();
	}
}
