/*
 * Receives an LED's feedback state with its id, as MPFeebackRegistry fires it per registered id.
 */
package com.elteria.touchpanel.controlCallbacks;

import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;

public interface MPLedFeedbackI
{
	public void setFeedbackState(LedIDEnum id, FeedBackState state);
}
