package com.elteria.touchpanel.platform;

public interface SleepWakeListener {

	/**
	 * 
	 * @param state - true means go to sleep.  false means wake up.
	 */
	public void sleepWake(boolean state);
	
}
