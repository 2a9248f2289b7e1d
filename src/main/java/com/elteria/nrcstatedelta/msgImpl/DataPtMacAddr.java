/*
 * Holds a MAC address string as a data point, reusing DataPtString's string handling but tagging
 * its delta messages so receivers can trace them back to this point through getSourceDataPt.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtString;

import java.util.ArrayList;

public class DataPtMacAddr extends DataPtString {

	public DataPtMacAddr() {
	}
	
	public class DataPtMacAddrDeltaMsg extends StringDeltaMsg {
		public DataPtMacAddrDeltaMsg(String val) {
			super(val);
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtMacAddr.this;
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtMacAddrDeltaMsg.class;
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// No value has been parsed yet, so there is nothing to replay and null is returned instead
		// of an empty list.
		if(fStr==null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtMacAddrDeltaMsg(fStr));
		return sync;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage() {
		return new DataPtMacAddrDeltaMsg(fStr);
	}


}
