/*
 * Lets a button carry an event id and accept a key-action listener.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;

public interface MPButtonActionI
{
	public void setButtonID(EventIDEnum buttonID);
	public EventIDEnum getButtonID();
	public void setKeyActionListener(MPKeyActionListenter l);
}
