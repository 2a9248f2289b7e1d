/*
 * Key event types, each tied to one code character, with parsing of a code string back to its
 * constant.
 */
package com.elteria.nrcstatedelta.common;

public enum KeyStatusEnum {
	eEV_PRESS('d'),
	eEV_RELEASE('u'),
	eEV_SINGLE_SHOT('s');

	public final char evTypeKey;
	KeyStatusEnum(char evTypeKey) { 
		this.evTypeKey = evTypeKey;
	}
	public char getEvKey() {
		return evTypeKey;
	}
	/**
	 * Only a one-character string matching a code succeeds, e.g. "u" gives eEV_RELEASE; "du" or
	 * "x" throws ParseException.
	 */
	public static  KeyStatusEnum  getKeyStatusEnum(String s) throws ParseException {
		if (s.length() != 1) {
			throw new ParseException("Invalid KeyStatus Number " + s);			
		} 
		if (s.charAt(0) == eEV_PRESS.evTypeKey) {
			return eEV_PRESS;
		} else if (s.charAt(0) == eEV_RELEASE.evTypeKey) {
			return eEV_RELEASE;
		} else if (s.charAt(0) == eEV_SINGLE_SHOT.evTypeKey) {
			return eEV_SINGLE_SHOT;
		} else throw new ParseException("Invalid KeyStatus Number " + s);
	}
}
