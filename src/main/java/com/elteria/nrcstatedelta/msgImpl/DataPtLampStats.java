/*
 * Tracks lamp hour statistics, either mirroring the single used/max pair parsed from the NRC or
 * keeping one stat per user-defined max, whose used hours grow by the rise in NRC hours.
 * setUserMaxLampHours picks the mode: a non-null list resizes lampStats to match it and enables
 * query mode, while null collapses back to one NRC-mirrored stat. In query mode,
 * setLampHoursFromQuery replaces the stats and parse only adds positive deltas. Each change fires
 * a DataPtLampStatsDeltaMsg holding copies of the stats.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtLampStats extends DataPt {

	private float nrcReportedLampHrs = 0F;		// the lamp hours last reported by NRC
	private float nrcReportedMaxHrs = 0F;		// nrc reports the projected max lamp hours
	/**
	 * Baseline for query mode: parse adds the NRC hours minus this value to every stat, then
	 * raises the baseline.
	 */
	private float lastNrcLampHrs = 0F;			// the last lamp hours reported by NRC
	/**
	 * A non-null list turns on query mode, and its size sets how many stats lampStats holds.
	 */
	protected ArrayList<Float> userMaxLampHours;	// lamp hours defined by user

	private ArrayList<LampHourStat> lampStats = new ArrayList<LampHourStat>();
	private String lampErrMsg;

	public DataPtLampStats() {
		lampStats.add(new LampHourStat(nrcReportedLampHrs, nrcReportedMaxHrs));
	}

	public ArrayList<LampHourStat> getLampStats() {return(this.lampStats);}
	public String getErrMsg() {return(this.lampErrMsg);}
	public boolean getUseLampQuery() {
		if(this.userMaxLampHours != null)
			return true;
		return false;
	}

	public class DataPtLampStatsDeltaMsg extends DataPtDeltaMsg
	{
		boolean useQuery = false;
		ArrayList<LampHourStat> lampStats = new ArrayList<LampHourStat>();
		String lampErrMsg;
		
		/**
		 * Copies each stat so listeners keep a snapshot that later in-place updates in parse or
		 * setToNRChrs do not alter.
		 */
		public DataPtLampStatsDeltaMsg( String lampErrMsg, ArrayList<LampHourStat> lampStats, boolean useQuery) {
			this.useQuery = useQuery;
			if(lampErrMsg != null)
				this.lampErrMsg = new String(lampErrMsg);
			for(LampHourStat stat : lampStats) {
				this.lampStats.add(new LampHourStat(stat.getUsedLampHrs(),stat.getMaxLampHrs()));
			}
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLampStats.this;
		}
		
		public String toString() { 
			return this.lampStats.toString();
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtLampStatsDeltaMsg.class;
	}
	
	/**
	 * Moving the baseline to the latest NRC value means only NRC growth after this call is added
	 * on top of the query's figures; a null stats list keeps the current stats but still fires
	 * with the new error message.
	 */
	public void setLampHoursFromQuery(String errMsg, ArrayList<LampHourStat> stats) {
		if(!getUseLampQuery())
			return;
		lastNrcLampHrs = nrcReportedLampHrs;
		this.lampErrMsg = errMsg;
		if(stats != null)
			this.lampStats = stats;
		fireListener( new DataPtLampStatsDeltaMsg(this.lampErrMsg, this.lampStats, this.getUseLampQuery()) );
	}
	
	/**
	 * Fires only when the list had to be reshaped to one entry or that entry differed from the NRC
	 * pair.
	 */
	private void setToNRChrs() {
		boolean didChange = false;
		// lamp hrs from NRC (no alternate lamp hour query is set)
		if(lampStats.size() != 1) {
			didChange = true;
			lampStats.clear();
			lampStats.add(new LampHourStat(this.nrcReportedLampHrs, this.nrcReportedMaxHrs));
		}
		else {
			LampHourStat ls = lampStats.get(0);
			if(ls.getUsedLampHrs() != this.nrcReportedLampHrs || ls.getMaxLampHrs() != this.nrcReportedMaxHrs) {
				didChange = true;
				ls.setUsedLampHrs(this.nrcReportedLampHrs);
				ls.setMaxLampHrs(this.nrcReportedMaxHrs);
			}
		}
		if(didChange)
			fireListener( new DataPtLampStatsDeltaMsg(null, lampStats, false) );
	}

	@Override
	protected void parse(int idx, CharSequence charSequence)
			throws ParseException {
		try {
			// The first five characters are max hours and the next five are used hours, so
			// "0200000150" gives max 2000 and used 150; short or non-numeric input becomes a
			// ParseException.
			this.nrcReportedMaxHrs = Float.parseFloat( charSequence.subSequence( 0, 5 ).toString());
			this.nrcReportedLampHrs = Float.parseFloat( charSequence.subSequence(5, 10).toString() );
			if(!getUseLampQuery())
				setToNRChrs();
			else {
				float delta = this.nrcReportedLampHrs - this.lastNrcLampHrs;
				// Only growth is applied: a baseline of 100 and a new reading of 103 adds 3 to
				// every stat, while a drop changes nothing.
				if(delta > 0) {
					for (LampHourStat ls : lampStats) {
						ls.setUsedLampHrs(ls.getUsedLampHrs() + delta);
					}
					this.lastNrcLampHrs = this.nrcReportedLampHrs;
					this.fireListener(new DataPtLampStatsDeltaMsg(null,lampStats, true));
				}
			}
		}
		catch( Exception e) {
			throw new ParseException("can't parse lamp data " + charSequence);
		}
	}

	public ArrayList<Float> getUserMaxLampHours() {
		return userMaxLampHours;
	}

	public void setUserMaxLampHours(ArrayList<Float> userMaxLampHours) {
		// if userMaxLampHours is null then just use default nrc-reported data point
		this.userMaxLampHours = userMaxLampHours;
		if(userMaxLampHours != null) {
			// Pads with 0/0 stats or trims from the end until there is one stat per user max; for
			// example, 3 maxes against 1 stat adds 2.
			int delta = userMaxLampHours.size() - lampStats.size();
			if(delta > 0) {
				for(int i = 0; i < delta ; i++)
					lampStats.add(new LampHourStat(0,0));
			}
			else if (delta < 0) {
				for(int i = delta * -1; i > 0; i--)
					lampStats.remove(lampStats.size() - 1);				
			}
			for(int i = 0; i < lampStats.size(); i++) {
				lampStats.get(i).setMaxLampHrs(userMaxLampHours.get(i));
			}
		}
		else
			setToNRChrs();
		// Fires even when nothing changed, and possibly after setToNRChrs has already fired.
		fireListener( new DataPtLampStatsDeltaMsg(null, lampStats, this.getUseLampQuery()) );
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		return null;
	}


}
