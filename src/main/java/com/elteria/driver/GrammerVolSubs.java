package com.elteria.driver;

import java.nio.charset.StandardCharsets;

/**
 * Processes the volume substitutions &VBIN (the volume as one binary byte) and
 * &VASC3 (the volume as three ASCII digits). Without a local value they are
 * sent to the NRC as &FORMAT(VOL,'%c') and &FORMAT(VOL,'%03d') are.
 */
public class GrammerVolSubs extends AbstractGrammer {
	final private String VBINLEX = "&VBIN";
	final private String VASC3LEX = "&VASC3";

	public class LexVolSub implements AbstractLexeme {
		private final String name;
		private final String formatString;
		public LexVolSub(String name, String formatString) {
			this.name = name;
			this.formatString = formatString;
		}

		public String toString() {
			return name;
		}

		public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
			Integer volume = (overrideLamda != null ? overrideLamda.getVal(SubstitutionVariable.Volume) : null);
			if (volume == null) {
				// ESC 'F', variable index, zero offset (2 bytes), NUL-terminated format string
				byte[] format = formatString.getBytes(StandardCharsets.ISO_8859_1);
				byte[] output = new byte[format.length + 6];
				System.arraycopy(format, 0, output, 5, format.length);
				output[0] = 27;
				output[1] = (byte)'F';
				output[2] = SubstitutionVariable.Volume.index;
				return output;
			}
			return String.format(formatString, volume).getBytes(StandardCharsets.ISO_8859_1);
		}

		public String toString(LocalVariableOverride overrideLamda) {
			Integer volume = (overrideLamda != null ? overrideLamda.getVal(SubstitutionVariable.Volume) : null);
			if (volume == null) {
				return this.toString();
			}
			return String.format(formatString.equals("%c") ? "$%02X" : ("'" + formatString + "'"), volume);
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
