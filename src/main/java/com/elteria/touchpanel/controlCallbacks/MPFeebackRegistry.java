/*
 * Routes panel state updates to registered listeners: LED feedback and legend text fan out per
 * enum id to that id's subscribers, while selection and power changes go to every listener of
 * those kinds. Alongside dispatch it keeps the current selection and the latest legend text for
 * each of eight selections. A full-on state for any of the eight legend-selection LEDs also moves
 * the current selection, so selection listeners hear of it right after the LED listeners for that
 * id.
 */
package com.elteria.touchpanel.controlCallbacks;

import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels.LegendIDEnum;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Vector;

public class MPFeebackRegistry
{
	/**
	 * Each id maps to its subscribers; a list is created on first registration, so ids nobody
	 * registered for have no entry and fire to no one.
	 */
	private EnumMap<LedIDEnum, Vector<MPLedFeedbackI>> lEDfeedBackMap = new EnumMap<LedIDEnum, Vector<MPLedFeedbackI>>(LedIDEnum.class);
	private EnumMap<LegendIDEnum, Vector<MPLegendFeedbackI>> LegendMap = new EnumMap<LegendIDEnum, Vector<MPLegendFeedbackI>>(LegendIDEnum.class);
	private ArrayList<SelectionChangeI> selectionChangeListeners = new ArrayList<SelectionChangeI>();
	private ArrayList<PowerStateChangeI> powerStateListeners = new ArrayList<PowerStateChangeI>();
	/**
	 * Indexed 0 to 7; a slot stays null until setLegends stores text for that selection.
	 */
	private String[] labelCache = new String[8];  //Most recent labels per selection.
	/**
	 * -1 means no selection yet, for which getCurrentSelectionLegend returns an empty string.
	 */
	private int currentSelection = -1;
	
	public void registerInterestInPowerState(PowerStateChangeI l)
	{
		powerStateListeners.add(l);
	}
	
	public void registerInterestInFeedbackFor(LedIDEnum id, MPLedFeedbackI obj)
	{
		Vector<MPLedFeedbackI> feedbacklist = lEDfeedBackMap.get(id);
		if (feedbacklist == null)
		{
			feedbacklist = new Vector<MPLedFeedbackI>();
			lEDfeedBackMap.put(id, feedbacklist);
		}
		// Duplicates aren't checked, so registering the same object twice makes it hear each
		// update twice.
		feedbacklist.add(obj);
	}
	
	public void registerInterestInLegendFor(LegendIDEnum id, MPLegendFeedbackI obj)
	{
		Vector<MPLegendFeedbackI> feedbacklist = LegendMap.get(id);
		if (feedbacklist == null)
		{
			feedbacklist = new Vector<MPLegendFeedbackI>();
			LegendMap.put(id, feedbacklist);
		}
		feedbacklist.add(obj);
	}
	
	public void fireFeedbackState(LedIDEnum id, FeedBackState st)
	{
		Vector<MPLedFeedbackI> feedbacklist = lEDfeedBackMap.get(id);
		if (feedbacklist != null)
			for (MPLedFeedbackI fb : feedbacklist)
				fb.setFeedbackState(id, st);
		
		// An LED whose ordinal lies between the first and eighth legend-selection LEDs becomes the
		// selection index equal to its offset from the first, so the first gives 0; other LEDs or
		// states leave the selection as it was.
		if (st == FeedBackState.eFEEDBACK_FULLON && id.ordinal() >= LedIDEnum.eLED_LEGEND_SELECTION_1.ordinal() && id.ordinal() <= LedIDEnum.eLED_LEGEND_SELECTION_8.ordinal())
			setCurrentSelection(id.ordinal() - LedIDEnum.eLED_LEGEND_SELECTION_1.ordinal());
	}
	
	public void setLegends(LegendIDEnum labelID, String labelText)
	{
		Vector<MPLegendFeedbackI> legendList = LegendMap.get(labelID);
		if (legendList != null)
			for (MPLegendFeedbackI fb : legendList)
				fb.setLegendText(labelID, labelText);
		
		// A negative index from DataPtLabels skips caching, so only listeners get the text.
		int selectionIdx = DataPtLabels.legendIDEnumToSelection(labelID);
		
		if (selectionIdx >= 0)
			labelCache[selectionIdx] = labelText;
	}
	
	public String getSelectionLegend(int idx)
	{
		// Out-of-range indices, including the initial -1, give an empty string, while a valid slot
		// not yet set gives null.
		if (idx >= 0 && idx <= 7)
			return labelCache[idx];
		else
			return "";
	}
	
	public void registerSelectionChangeListener(SelectionChangeI l)
	{
		selectionChangeListeners.add(l);
	}
	
	public void setCurrentSelection(int currentSelection)
	{
		// Stored before notifying, so listeners that call getCurrentSelection see the new value.
		this.currentSelection = currentSelection;
		for (SelectionChangeI l : selectionChangeListeners)
			l.selectionChanged(currentSelection);
	}

	public int getCurrentSelection()
	{
		return currentSelection;
	}
	
	public String getCurrentSelectionLegend()
	{
		return getSelectionLegend(currentSelection);
	}
	
	/**
	 * The power state is only forwarded, not kept.
	 */
	public void setPowerState(PowerStatusEnum value)
	{
		for (PowerStateChangeI l : powerStateListeners)
			l.powerStateChanged(value);
	}
}
