package com.elteria.driver;

/**
 * Processes the volume substitutions &VBIN (the volume as one binary byte) and
 * &VASC3 (the volume as three ASCII digits), encoded as &FORMAT(VOL,'%c') and
 * &FORMAT(VOL,'%03d') are.
 */
public class GrammerVolSubs extends GrammerFormatCommand {
	final private String VBINLEX = "&VBIN";
	final private String VASC3LEX = "&VASC3";

	public class LexVolSub extends LexFormatCommand {
		private final String name;
		public LexVolSub(String name, String formatString) {
			super(SubstitutionVariable.Volume, formatString, (short)0);
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public boolean isMatch(CommandStringToken token) {
		return (token.type == CommandStringToken.TokenType.NormalToken)
				&& (token.tokenVal.equals(VBINLEX) || token.tokenVal.equals(VASC3LEX));
	}

	public LexVolSub parse(CommandStringToken token) throws CommandParseException {
		if (token.subTokens != null)
			throw new CommandParseException(token.tokenVal.toLowerCase() + " takes no arguments", token.tokenStartIdx);
		return new LexVolSub(token.tokenVal, token.tokenVal.equals(VBINLEX) ? "%c" : "%03d");
	}
}
