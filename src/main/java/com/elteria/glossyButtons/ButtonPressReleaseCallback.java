/*
 * Single-method callback that receives a boolean press flag for button actions.
 */
package com.elteria.glossyButtons;

public interface ButtonPressReleaseCallback {
	public void buttonAction(boolean press);
}
