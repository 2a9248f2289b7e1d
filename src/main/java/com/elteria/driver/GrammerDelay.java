/*
 * Parses delay tokens such as d30m into lexemes that encode a wait as an escape sequence of tick
 * counts. isMatch claims any normal token that starts with D or d. parse splits off the numeric
 * middle and a one-character unit suffix. LexDelay scales the value to microseconds, then converts
 * it to 29000-microsecond ticks.
 */
package com.elteria.driver;

import java.util.Arrays;

public class GrammerDelay extends AbstractGrammer {

	private static final long k29msTickDivisor = 29000;

	public enum TimeScaler {
		Micromeconds('u', 1),
		Milliseconds('m', 1000),
		Seconds('s', 1000000),
		Minutes('M', 1000*1000*60),
		/**
		 * Hours uses a double literal because 1000*1000*60*60 would overflow int arithmetic.
		 */
		Hours('h', 1000.0*1000*60*60);
		TimeScaler(char modifier, double scaler){
			this.modifier = modifier;
			this.scaler = scaler;
		}
		final char modifier;
		final double scaler;
		/**
		 * The suffix match is case-sensitive, so 'm' means milliseconds and 'M' means minutes; an
		 * unknown suffix returns null.
		 */
		static TimeScaler find(char modifier) {
			for(TimeScaler ts:TimeScaler.values()) {
				if(ts.modifier == modifier) {
					return ts;
				}
			}
			return null;
		}
	}
	public class LexDelay implements AbstractLexeme {

		private final double delayVal;
		private final TimeScaler ts;

		public LexDelay(double delay, TimeScaler ts) {
			this.delayVal = delay;
			this.ts = ts;
		}
		@Override
		public String toString() {
			return "d"+delayVal+ts.modifier;
		}
		@Override
		public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
			double timeInMicroSeconds =  delayVal * ts.scaler;
			// For example, d10s is 10,000,000 microseconds; divided by 29000 that is about 344.8,
			// which rounds to 345 ticks. Negative values use their magnitude.
			int delayTime = (int) Math.abs(Math.round(timeInMicroSeconds / k29msTickDivisor));
			if(delayTime == 0) {
				delayTime = 1; // minimum
			}
			// Ticks are split into 0xFF bytes plus a remainder byte: 345 gives one 0xFF and 90, so
			// the output is 1B 44 FF 5A. An exact multiple of 255 has no remainder byte.
			int numFFbytes = delayTime/255;
			int finalByte = delayTime % 255;
			
			byte output[] = new byte[2+numFFbytes+(finalByte>0?1:0)];
			Arrays.fill(output, (byte) 0xff);
			output[0] = (byte) 0x1b;
			output[1] = (byte) 0x44;
			if(finalByte>0) {
				output[output.length-1] = (byte) (finalByte & 0xff);
			}
			return output;
		}
		@Override
		public String toString(LocalVariableOverride overrideLamda) {
			return toString();
		}

	}
	
	@Override
	public boolean isMatch(CommandStringToken token) {
		if( (token.type==CommandStringToken.TokenType.NormalToken) &&
			(token.tokenVal.toUpperCase().startsWith("D"))) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public LexDelay parse(CommandStringToken token) throws CommandParseException {
		String timeString = token.tokenVal;
		// At least three characters are needed: the D, one digit and the suffix.
		if(timeString==null || timeString.length()<=2) {
			throw new CommandParseException("invalid delay", token.tokenStartIdx);
		}
		else {
			String timeStringNumeric = timeString.substring(1, timeString.length()-1);
			char timeStringSuffix = timeString.charAt(timeString.length()-1);
			
			TimeScaler ts = TimeScaler.find(timeStringSuffix);
			if(ts==null) {
				throw new CommandParseException("invalid delay suffix",token.tokenStartIdx);
			}
			double timeValue=0;
			try {
				timeValue = Double.parseDouble(timeStringNumeric);
			} catch(NumberFormatException nfe) {
				throw new CommandParseException("delay must have valid numeric value", token.tokenStartIdx);
			}
			return new LexDelay(timeValue,ts);
		}
	}
}
