/*
 * Groups an IR code's carrier frequency, code string and delay table.
 */
package com.elteria.nrcstatedelta.common;

public class CodeIR {
	private int carrierFreq;
	private String irCodeString;
	private TimeValue[] delayTable;
}
