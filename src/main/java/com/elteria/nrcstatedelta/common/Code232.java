/*
 * Bundles a carrier frequency, IR code string and delay-time table.
 */
package com.elteria.nrcstatedelta.common;

public class Code232 {
	
	private int carrierFreq;

	
	private TimeValue[] delayTable;
	
	
	private String irCodeString;

}
