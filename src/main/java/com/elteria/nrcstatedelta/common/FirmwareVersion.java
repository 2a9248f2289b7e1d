/*
 * Holds a major and minor version number as private ints.
 */
package com.elteria.nrcstatedelta.common;

public class FirmwareVersion {

	private int majVer;
	private int minVer;

}
