/*
 * Declares one callback, doAppClose, taking no arguments and returning nothing, for implementers
 * to supply.
 */
package com.elteria.touchpanel;

public interface MainAppControlInterface {
	public void doAppClose();
}
