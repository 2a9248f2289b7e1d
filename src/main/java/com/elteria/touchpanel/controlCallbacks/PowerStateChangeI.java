/*
 * Notified with each power status passed to MPFeebackRegistry.setPowerState.
 */
package com.elteria.touchpanel.controlCallbacks;

import com.elteria.nrcstatedelta.common.PowerStatusEnum;

public interface PowerStateChangeI
{
	public void powerStateChanged(PowerStatusEnum value);
}
