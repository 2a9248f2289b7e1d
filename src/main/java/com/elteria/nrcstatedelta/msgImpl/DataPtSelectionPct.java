/*
 * Stores eight selection percentages parsed from a fixed-width message of two decimal digits per
 * port. parse walks the ports in order and fires one StatsDeltaMsg per changed slot. Once any full
 * message has parsed, a sync replays all eight slots.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtSelectionPct extends DataPt {
	private static final int NUM_STAT_PORTS = 8;
	private int[] fSelectionPct = new int[NUM_STAT_PORTS];
	/**
	 * Set only after a complete parse, because the array starts at zeros that would otherwise look
	 * like real values.
	 */
	private boolean isSet=false;

	protected int getValue(int idx) {
		return fSelectionPct[idx];
	}
	
	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return StatsDeltaMsg.class;
	}
	
	public class StatsDeltaMsg extends DataPtDeltaMsg {
		private int pct;
		private int idx;

		public StatsDeltaMsg(int pct, int idx) {
			this.pct = pct;
			this.idx = idx;
		}

		@Override
		public String toString() { return String.format("%d: %d", idx, pct); }

		public int getIdx() { return idx; }
		public int getValue() { return pct; }

		@Override
		public DataPt getSourceDataPt() {
			return DataPtSelectionPct.this;
		}
		
	}

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		try {
			for (int i=0; i < NUM_STAT_PORTS; i++) {
				// Port i reads characters 2i and 2i+1, so "0512..." gives 5 for port 0 and 12 for
				// port 1.
				int newPct = Integer.parseInt(charSequence.subSequence(i * 2, i * 2 + 2).toString());
				if (fSelectionPct[i] != newPct) {
					fSelectionPct[i] = newPct;
					fireListener(new StatsDeltaMsg(newPct, i));
				}
			}
			isSet=true;
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid Percentages " + charSequence.toString());
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (!isSet) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		for (int i=0; i < NUM_STAT_PORTS; i++) {
			sync.add(new StatsDeltaMsg(fSelectionPct[i], i));
		}
		return sync;
	}
}
