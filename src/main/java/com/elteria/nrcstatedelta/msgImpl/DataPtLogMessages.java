/*
 * Keeps a bounded, oldest-first history of text log lines received for a data point. Each parsed
 * message is appended, the oldest entries are dropped until the list fits the depth limit, and
 * listeners get a LogDeltaMsg for the new line. A sync request replays every retained line, in
 * order, as separate messages.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtLogMessages extends DataPt {

	
	private int logDepth = 100;
	private ArrayList<String> logMessages = new ArrayList<String>();
	
	/**
	 * @return the logMessages
	 */
	public ArrayList<String> getValue() {
		return logMessages;
	}

	/**
	 * Non-positive depths are ignored and the previous limit (100 by default) stays. A smaller
	 * depth only trims the list at the next parse.
	 */
	public void setLogDepth(int depth) {
		if(depth > 0) {
			logDepth = depth;
		}
	}
	
	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtDeltaMsg.class;
	}

	public class LogDeltaMsg extends DataPtDeltaMsg {

		private String logEntry;

		public LogDeltaMsg(String val) {
			logEntry = val;
		}

		@Override
		public String toString() {
			return logEntry;
		}

		public String getValue() {
			return logEntry;
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLogMessages.this;
		}
	}

	@Override
	protected void parse(int idx, CharSequence charSequence)
			throws ParseException {
		
		String newMsg = charSequence.toString();
		logMessages.add(newMsg);
		
		while( logMessages.size() > logDepth ) {
			logMessages.remove(0);
		}
		
		fireListener(new LogDeltaMsg(charSequence.toString()));
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (logMessages.size()==0) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		for(String log : logMessages ) {
			sync.add(new LogDeltaMsg(log));
		}
		return sync;
	}

}
