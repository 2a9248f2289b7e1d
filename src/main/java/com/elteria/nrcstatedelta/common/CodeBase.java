/*
 * Holds carrier frequency, IR code text and a delay table privately.
 */
package com.elteria.nrcstatedelta.common;

public class CodeBase {
	private int carrierFreq;
	private String irCodeString;
	private TimeValue[] delayTable;
}
