/*
 * A public class with no members beyond its implicit default constructor.
 */
package com.elteria.nrcstatedelta.msgImpl;

public class LampHoursResponseParser {
	
}
