/*
 * Told the selection index each time MPFeebackRegistry.setCurrentSelection runs, including after
 * LED feedback.
 */
package com.elteria.touchpanel.controlCallbacks;

public interface SelectionChangeI
{
	public void selectionChanged(int selection);
}
