/*
 * Signals a HAT EEPROM image without a valid settings atom.
 */
package com.elteria.touchpanel.platform.pieeprom;

public class EEpromFormatException extends Exception {

	public EEpromFormatException(String message) {
		super(message);
	}
}
