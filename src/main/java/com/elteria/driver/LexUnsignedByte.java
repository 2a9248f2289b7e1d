package com.elteria.driver;

public class LexUnsignedByte implements AbstractLexeme {
	private final int value;
	private final int radix;
	
	public LexUnsignedByte(int value, int radix) {
		this.value  = value;
		this.radix = radix;
	}

	// String version of lexeme

	public String toString() {
		return (radix == 16 ? String.format("$%02X", value) : Integer.toString(value));
	}

	// Final encoding; the escape byte 27 is sent doubled
	
	public byte[] encodedBytes(LocalVariableOverride overrideLamda) {
		return (value == 27 ? new byte[] {27, 27} : new byte[] {(byte)value});
	}
	
	// No overrides apply to a literal byte
	
	public String toString(LocalVariableOverride overrideLamda) {
		return this.toString();
	}	
	
}
