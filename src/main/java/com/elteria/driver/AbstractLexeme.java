/*
 * A parsed unit that renders itself as bytes or text, optionally substituting variable values.
 */
package com.elteria.driver;

public interface AbstractLexeme {
	public byte[] encodedBytes(LocalVariableOverride overrideLamda);
	public String toString(LocalVariableOverride overrideLamda);
}
