/*
 * Receives new text for a legend id, pushed by MPFeebackRegistry.setLegends.
 */
package com.elteria.touchpanel.controlCallbacks;

import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;

public interface MPLegendFeedbackI
{
	public void setLegendText(DataPtLabels.LegendIDEnum labelID, String labelText);
}
