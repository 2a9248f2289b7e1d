/*
 * A parse failure that carries the character index where the offending token starts.
 */
package com.elteria.driver;

public class CommandParseException extends Exception {

	CommandParseException(String errString, int errpos) {
		super(errString);
		this.errpos = errpos;
	}

	final int errpos;
}
